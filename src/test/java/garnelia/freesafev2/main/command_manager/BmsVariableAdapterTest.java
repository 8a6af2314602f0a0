/*
 * Robolectric tests of the configuration list's editing rules. setUp starts the stub platform,
 * signs in, stores the configuration map from the app's assets, then hosts a
 * CommandManagerFragment in a plain activity and feeds it three values: an integer, a float and
 * the serial number string. The tests type into the list's fields and check text colour, the
 * changes count, the error count, the Set button and the toasts. The last test drives
 * InputFilterMinMax directly.
 */
package garnelia.freesafev2.main.command_manager;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import stubs.IonPlatform;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The rules of the configuration list as CommandManagerFragment builds it from a getConf answer
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class BmsVariableAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private IonPlatform platform;
    private CommandManagerFragment fragment;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.vm.name", "Dalvik"); // as on Android: Retrofit answers on the main thread
        // A fresh stub platform per test, stopped in tearDown.
        platform = IonPlatform.start();
        IonApiUtils.edisonAuthentication(context, "operator@company.example", "operator-pass");
        // Polls for the signed-in user for up to 250 × 20 ms = 5 s, idling the main looper so the
        // platform's answer is delivered there.
        for (int i = 0; i < 250 && IonApiUtils.getCachedUser(context) == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // the configuration map as MainActivity keeps it from the platform
        List<ConfigurationVariable> map = new Gson().fromJson(new InputStreamReader(context.getAssets().open("configurationMap.json"), "UTF-8"),
                new TypeToken<List<ConfigurationVariable>>(){}.getType());
        // The fragment takes each value's bounds from this map: 3000 to 4300 for position 0 and a
        // length of at most 20 for the serial number.
        PrefUtils.setMap(context, PrefUtils.CONFIGURATION_MAP, map);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new CommandManagerFragment();
        // commitNow creates the fragment's view at once, before the configuration is handed to it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ArrayList<ConfigurationValue> conf = new ArrayList<>();
        // Positions 0, 1 and 2 of the list follow the order of these three values.
        conf.add(value(1, BmsVariable.TYPE_INTEGER, "3650"));
        conf.add(value(6, BmsVariable.TYPE_FLOAT, "100.0"));
        conf.add(value(BmsVariable.PARAM_ID_BATTERY_SERIAL_NUMBER, BmsVariable.TYPE_STRING, "SN-0001"));
        fragment.treatBluetoothBmsConfMessage(conf);
        // Idling lays out the list so its view holders exist for field().
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (platform != null) platform.stop();
    }

    private static ConfigurationValue value(int confId, int type, String value) {
        ConfigurationVariable variable = new ConfigurationVariable();
        variable.setConfId(confId);
        variable.setType(type);
        ConfigurationValue configurationValue = new ConfigurationValue();
        configurationValue.setConfigurationVariable(variable);
        configurationValue.setValue(value);
        return configurationValue;
    }

    private EditText field(int position) {
        // findViewHolderForAdapterPosition returns null for a row not laid out, so this only works
        // for rows on screen.
        return ((BmsVariableAdapter.BmsVariableViewHolder) fragment.rv_bmsVariables.findViewHolderForAdapterPosition(position)).et_value;
    }

    /**
     * Returns the colour the field has after its text-change handling has run.
     */
    private int type(int position, String text) {
        field(position).setText(text);
        return field(position).getCurrentTextColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(context, id);
    }

    private String changes() {
        return ((TextView) fragment.getView().findViewById(R.id.textViewChanges)).getText().toString();
    }

    @Test
    public void aValueChangesWhenItDiffersByItsType() {
        assertEquals(color(R.color.colorFontConfChangedValue_Light), type(0, "3600"));
        assertEquals("1 change", changes());
        // "100" and "100.0" are equal as floats, so the field is not counted as changed.
        assertEquals(color(R.color.colorFontDashboard_Dark), type(1, "100")); // the same float
        assertEquals(color(R.color.colorFontConfChangedValue_Light), type(2, "SN-0002"));
        assertEquals("2 changes", changes());
        // Putting back 3650 undoes that change; the serial number stays changed, so the count is
        // 1.
        assertEquals(color(R.color.colorFontDashboard_Dark), type(0, "3650"));
        assertEquals(1, fragment.changeNumber);
    }

    @Test
    public void aValueOutsideTheMapsBoundsIsWrongAndBlocksSettingForAnOperator() {
        // 5000 is above the map's 4300, so the field turns red, the toast gives the bounds and Set
        // is disabled.
        assertEquals(color(R.color.red), type(0, "5000"));
        assertEquals("Wrong value\nMin: 3000.0\nMax: 4300.0", ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.getView().findViewById(R.id.bt_set).isEnabled());
        assertEquals(color(R.color.red), type(2, "SN-0001-FAR-TOO-LONG-ID")); // strings: length against max
        assertEquals("Wrong value\nMax: 20.0", ShadowToast.getTextOfLatestToast());
        assertEquals(color(R.color.red), type(1, "a lot")); // not a number
        assertEquals(3, fragment.errorNumber);

        // Valid values in all three fields bring the error count back to 0 and enable Set.
        type(0, "3600");
        type(1, "120.5");
        type(2, "SN-0002");
        assertEquals(0, fragment.errorNumber);
        assertFalse(fragment.bmsVariableList.get(0).isFlagInvalid());
        assertTrue(fragment.getView().findViewById(R.id.bt_set).isEnabled());
    }

    @Test
    public void inputFilterKeepsTypedNumbersWithinItsBounds() throws Exception {
        BmsVariableAdapter adapter = (BmsVariableAdapter) fragment.rv_bmsVariables.getAdapter();
        EditText field = field(0);
        // The bounds come from the JSON: "85" and "0" give 850, "1" would make 8501 > 850 and is
        // rejected, and "x" is not a number and is rejected too.
        adapter.setInputMinMax(field, new JSONObject("{\"min\":0,\"max\":850}"));
        field.setText("");
        field.append("85");
        field.append("0");
        field.append("1");
        field.append("x");
        assertEquals("850", field.getText().toString());

        adapter.setInputMinMax(field, new JSONObject("{\"min\":0,\"max\":null}")); // no max: unbounded
        field.append("00");
        assertEquals("85000", field.getText().toString());

        // With bounds given as 850 then 0, the filter still keeps 0 to 850, so 851 is rejected and
        // the field stays empty.
        field.setFilters(new InputFilter[]{new InputFilterMinMax(850, 0)}); // bounds in either order
        field.setText("851");
        assertEquals("", field.getText().toString());
        field.setText("42");
        assertEquals("42", field.getText().toString());
        // The filter checks the text the edit would produce, 942, which is over 850, so the insert
        // is dropped.
        field.getText().insert(0, "9"); // 942, not 429
        assertEquals("42", field.getText().toString());
        field.setText("420");
        // Replacing all of "420" with "8" yields 8, which is within bounds.
        field.getText().replace(0, 3, "8"); // 8, not 4208
        assertEquals("8", field.getText().toString());

        field.setFilters(new InputFilter[]{new InputFilterMinMax()}); // disabled
        field.setText("abc");
        assertEquals("abc", field.getText().toString());
    }
}
