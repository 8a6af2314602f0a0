/*
 * Robolectric tests of the main screen in Demo mode with no device name. They wait for the demo
 * battery's cell count to appear, then check its placeholder values in the dashboard and cell
 * list. A second test checks that a recreated main screen fills its tabs again.
 */
package garnelia.freesafev2.main;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest extends AppTestSupport {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreensShowTheDemoBatteryWithoutADevice() {
        // Demo mode with an empty device name: the values come from the demo battery, not from a
        // BMS stub.
        MainActivity main = openMainScreen("Demo", "");
        View screen = main.getWindow().getDecorView();
        // The other fields are checked only after the cell count shows, since all of them arrive
        // with the demo battery.
        runUntil("the demo battery", () -> "12".equals(text(screen, R.id.textViewCellsNumber)));
        assertEquals("Demo", text(screen, R.id.textViewDemo));
        assertEquals("0", text(screen, R.id.textViewSoc));
        assertEquals("0.0 V", text(screen, R.id.textViewVolt));
        assertEquals("1", text(screen, R.id.textViewTempSensorsNumber));
        assertEquals("Unknown", text(screen, R.id.textViewChemistry));

        ListView cells = main.findViewById(R.id.listViewCells);
        assertEquals(12, cells.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for the first cell.
        View firstCell = cells.getAdapter().getView(0, null, cells);
        assertEquals("Cell 1", text(firstCell, R.id.textViewCellTitle));
        assertEquals("-1", text(firstCell, R.id.textViewCellValue));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cl_noBatteryNetwork).getVisibility());
    }

    @Test
    public void aRecreatedMainScreenShowsTheBatteryInItsTabs() {
        openMainScreen("Demo", ""); // signed in
        // Built after signing in, then recreate() destroys it and creates it again, as a
        // configuration change would; the test passes only if the new instance fills its tabs
        // again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().recreate(); // as after a rotation
        View screen = main.get().getWindow().getDecorView();
        runUntil("the demo battery", () -> "12".equals(text(screen, R.id.textViewCellsNumber)));
    }
}
