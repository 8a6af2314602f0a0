package garnelia.freesafev2.main;

import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {
    @Test
    public void showsTheConnectedBatteryState() {
        MainActivity main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        TextView soc = main.findViewById(R.id.textViewSoc);
        runUntil("the BMS's SOC", () -> "76".equals(soc.getText().toString()));
    }
}
