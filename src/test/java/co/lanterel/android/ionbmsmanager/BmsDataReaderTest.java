package co.lanterel.android.ionbmsmanager;

import android.app.Application;
import android.os.Parcel;

import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BmsDataReaderTest {

    private static final String ASSETS = "src/main/assets/";
    private BmsDataReader reader;
    private Battery battery;
    private JSONArray map;

    @Before
    public void setUp() throws Exception {
        reader = new BmsDataReader(RuntimeEnvironment.getApplication());
        battery = new Battery();
        map = new JSONArray(new String(Files.readAllBytes(Paths.get(ASSETS + "bmsLoggedVariablesMap.json")), "UTF-8"));
    }

    // Frame building, from the variable map: big-endian bytes as ISO-8859-1 characters
    private static String bytes(long v, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = n - 1; i >= 0; i--) s.append((char) ((v >> (8 * i)) & 0xFF));
        return s.toString();
    }

    private static String bitmap(int size, int... set) {
        char[] c = new char[(size + 7) / 8];
        for (int i : set) c[c.length - 1 - i / 8] |= 1 << (i % 8);
        return new String(c);
    }

    private JSONObject spec(String name) throws Exception {
        for (int i = 0; i < map.length(); i++) {
            if (map.getJSONObject(i).getString("name").equals(name)) return map.getJSONObject(i);
        }
        throw new AssertionError("not in the map: " + name);
    }

    private static String value(String type, Number v) {
        switch (type) {
            case "int": return bytes(v.intValue(), 2);
            case "long": return bytes(v.intValue(), 4);
            case "float": return bytes(Float.floatToIntBits(v.floatValue()), 4);
            default: return bytes(v.intValue(), 1);
        }
    }

    private String var(String name, Number v) throws Exception {
        return bytes(spec(name).getInt("realId"), 2) + value(spec(name).getString("type"), v);
    }

    /** An array variable: size, presence bitmap, then the present values (none for bool arrays). */
    private String array(String name, int size, int[] present, Number... values) throws Exception {
        String[] type = spec(name).getString("type").split(":");
        String s = bytes(spec(name).getInt("realId"), 2) + bytes(size, type[0].contains("Extended") ? 2 : 1)
                + bitmap(size, present);
        for (Number v : values) s += value(type[1], v);
        return s;
    }

    private static String record(int year, int month, int day, int hour, int min, int sec, String... vars) {
        int ts = (year - 2011) << 26 | month << 22 | day << 17 | hour << 12 | min << 6 | sec;
        return bytes(ts, 4) + bytes(vars.length, 1) + String.join("", vars);
    }

    private void feed(String frame) {
        List<BmsRecord> records = reader.treatSdCardData(frame);
        assertEquals(1, records.size());
        reader.updateBatteryValues(battery, records.get(0));
    }

    @Test
    public void plainValuesAndTimestampReachTheBattery() throws Exception {
        feed(record(2026, 3, 14, 15, 26, 53, var("current", -12.5f), var("soc", 8500),
                var("traveledDistance", 123456), var("chemistry", 1)));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 14, 15, 26, 53);
        assertEquals(c.getTimeInMillis(), battery.getTimestamp());
        assertEquals(-12.5f, battery.getCurrent(), 0);
        assertEquals(85, battery.getSoc(), 0);
        assertEquals(123456, battery.getTraveledDistance());
        assertEquals(Battery.CHEMISTRY_NMC, battery.getChemistryName());
    }

    @Test
    public void arraysFillOnlyThePresentIndexes() throws Exception {
        feed(record(2025, 1, 1, 0, 0, 0,
                array("cellVoltages", 10, new int[]{0, 9}, 3300, 3310),
                array("temperatures", 3, new int[]{1}, -55),
                array("events", 5, new int[]{1, 3}),
                var("soh", 9700)));
        assertEquals(10, battery.getCells().size());
        assertEquals(3300, battery.getCellByIndex(0).getVoltage());
        assertEquals(-1, battery.getCellByIndex(1).getVoltage());
        assertEquals(3310, battery.getCellByIndex(9).getVoltage());
        assertEquals(3, battery.getTemperatureNumber());
        assertEquals(-5.5f, battery.getTemperatureSensors().get(1).getTemperature("°C"), 1e-4);
        assertFalse(battery.isPrechargeRelayActive());
        assertTrue(battery.isDischargeRelayActive());
        assertFalse(battery.isChargeRelayActive());
        assertTrue(battery.isFanActive());
        assertEquals(97, battery.getSoh(), 0);
    }

    @Test
    public void extendedArrayHasATwoByteSize() throws Exception {
        feed(record(2025, 1, 1, 0, 0, 0,
                array("cellVoltagesExtended", 300, new int[]{0, 299}, 3300, 3400), var("soc", 5000)));
        assertEquals(300, battery.getCells().size());
        assertEquals(3300, battery.getCellByIndex(0).getVoltage());
        assertEquals(3400, battery.getCellByIndex(299).getVoltage());
        assertEquals(50, battery.getSoc(), 0);
    }

    @Test
    public void batteryNetworkEventsAreOneBitListPerBattery() throws Exception {
        String events = bytes(spec("batteryNetworkEvents").getInt("realId"), 2) + bytes(2, 1)
                + bytes(5, 1) + bitmap(5, 0, 3) + bytes(10, 1) + bitmap(10, 9);
        feed(record(2025, 1, 1, 0, 0, 0, events, var("soc", 4200)));
        List<List<Boolean>> networkEvents = battery.getBatteryNetworkEvents();
        assertEquals(2, networkEvents.size());
        assertTrue(networkEvents.get(0).get(0));
        assertFalse(networkEvents.get(0).get(1));
        assertTrue(networkEvents.get(0).get(3));
        assertFalse(networkEvents.get(1).get(0));
        assertTrue(networkEvents.get(1).get(9));
        assertTrue(battery.hasBatteryNetworkChanged());
        assertEquals(42, battery.getSoc(), 0);
    }

    @Test
    public void aRecordKeepsItsListsThroughAParcel() throws Exception {
        String events = bytes(spec("batteryNetworkEvents").getInt("realId"), 2) + bytes(1, 1) + bytes(5, 1) + bitmap(5, 0, 3);
        BmsRecord record = reader.treatSdCardData(record(2025, 1, 1, 0, 0, 0, events,
                array("cellVoltages", 10, new int[]{2}, 3300))).get(0);
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BmsRecord copy = BmsRecord.CREATOR.createFromParcel(parcel);
        assertEquals(record.getVariables().get(0).getValues2D(), copy.getVariables().get(0).getValues2D());
        assertEquals(10, copy.getVariables().get(1).getArraySize());
        assertEquals(Arrays.asList("3300"), copy.getVariables().get(1).getValues());
    }

    @Test
    public void cutOffFrameKeepsOnlyTheWholeRecords() throws Exception {
        String first = record(2025, 1, 1, 0, 0, 0, var("soc", 1000));
        String second = record(2025, 1, 1, 0, 0, 1, var("soc", 2000), var("current", 3.5f));
        String third = record(2025, 1, 1, 0, 0, 2, var("soc", 3000), var("current", 4.5f));
        List<BmsRecord> records = reader.treatSdCardData(first + second + third.substring(0, third.length() - 2));
        assertEquals(2, records.size());
        assertEquals(first, records.get(0).getRawData());
        assertEquals(second, records.get(1).getRawData());
        assertEquals("3.5", records.get(1).getVariables().get(1).getValue());
    }

    private static String legacy(int status, String value) {
        return value + (char) status + "000\u00ff";
    }

    @Test
    public void legacyFrameVersion0() {
        String params = "\u0000" + "\u0000\u0001" + "\u0000\u0096" + "\u0010\u0068" + "0000" + "\u0002"
                + "0012.500" + "000" + "41";
        reader.updateBatteryValues(battery, legacy(1, "3300 3310 3320") + legacy(9, params)
                + legacy(22, "0120") + legacy(23, "0110") + "\u00d6", 0);
        assertEquals(3, battery.getCellNumber());
        assertEquals(3310, battery.getCellByIndex(1).getVoltage());
        assertEquals(9930, battery.getTotalVoltage());
        assertEquals(1, battery.getD1c());
        assertEquals(150, battery.getMaxCurrent());
        assertEquals(4200, battery.getMaxVoltage());
        assertEquals(2, battery.getSlaveNumber());
        assertEquals(12.5f, battery.getEqCycle(), 0);
        assertEquals(41, battery.getBmsBuildNumber());
        assertEquals(Arrays.asList(0, 1, 2, 0), battery.getErrors());
        assertFalse(battery.isPrechargeRelayActive());
        assertTrue(battery.isDischargeRelayActive());
        assertTrue(battery.isChargeRelayActive());
        assertFalse(battery.isFanActive());
    }

    @Test
    public void shortLegacyParametersLeaveTheRestOfTheFrame() {
        String params = "\u0000" + "\u0000\u0001" + "\u0000\u0096" + "\u0010\u0068" + "0000" + "\u0002";
        reader.updateBatteryValues(battery, legacy(9, params + "0012") + legacy(1, "3300 3310") + "\u00d6", 0);
        assertEquals(2, battery.getCellNumber()); // no equivalent cycles yet
        reader.updateBatteryValues(battery, legacy(9, params + "0012.500" + "00") + legacy(1, "3300 3310 3320") + "\u00d6", 0);
        assertEquals(12.5f, battery.getEqCycle(), 0); // no build number yet
        assertEquals(3, battery.getCellNumber());
    }

    @Test
    public void legacyFrameVersion1() {
        reader.updateBatteryValues(battery, legacy(9, "1 120 4200 0 0 0 4 12.5 41_2") + legacy(1, "2 3320 3330")
                + legacy(3, "-12.5") + legacy(4, "85.6") + legacy(6, "215 -30") + "\u00d6", 1);
        assertEquals(4, battery.getCells().size());
        assertEquals(-1, battery.getCellByIndex(0).getVoltage());
        assertEquals(3320, battery.getCellByIndex(2).getVoltage());
        assertEquals(3330, battery.getCellByIndex(3).getVoltage());
        assertEquals(120, battery.getMaxCurrent());
        assertEquals(12.5f, battery.getEqCycle(), 0);
        assertEquals(41, battery.getBmsBuildNumber());
        assertEquals(-12.5f, battery.getCurrent(), 0);
        assertEquals(86, battery.getSoc(), 0);
        assertEquals(21.5f, battery.getTemperatureSensors().get(0).getTemperature("°C"), 1e-4);
        assertEquals(-3f, battery.getTemperatureSensors().get(1).getTemperature("°C"), 1e-4);
    }

    @Test
    public void rawConfigurationJoinsSplitValuesAndDropsCorruptStrings() throws Exception {
        List<ConfigurationVariable> spec = new Gson().fromJson(new FileReader(ASSETS + "configurationMap.json"),
                new TypeToken<List<ConfigurationVariable>>() { }.getType());
        List<ConfigurationValue> values = reader.convertBmsRawConfiguration(spec, "1#2#4200*9999#3#SN-*9999#3#0001");
        assertEquals(2, values.size());
        assertEquals(1, (int) values.get(0).getConfigurationVariable().getConfId());
        assertEquals("Cell max voltage (mV)", values.get(0).getConfigurationVariable().getName());
        assertEquals("4200", values.get(0).getValue());
        assertEquals("Unknown", values.get(1).getConfigurationVariable().getName());
        assertEquals(3, values.get(1).getConfigurationVariable().getType());
        assertEquals("SN-0001", values.get(1).getValue());
        assertTrue(reader.convertBmsRawConfiguration(spec, "1#2#4200*oops").isEmpty());
    }
}
