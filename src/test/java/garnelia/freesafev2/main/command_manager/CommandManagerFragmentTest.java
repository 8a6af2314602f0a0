/*
 * Tests the command manager page of the main screen under Robolectric, against a BmsDevice reached
 * over Bluetooth and the platform object that AppTestSupport provides. The tests cover reading,
 * editing, filtering and writing the configuration, the refusal of an out-of-range value and of
 * old firmware, the SD card transfer and its stop button, setting the BMS clock, and setting the
 * battery serial number. Each test calls open(), which connects to the demo MAC and waits on tab 2
 * until the app holds the BMS's state. Tests that need other device data, such as a low build
 * number or more SD records, change device before open() so that the first frames already carry
 * it. Asynchronous results are awaited with runUntil polls. The public static helpers openTab,
 * getConfiguration and field take the tab as an argument and read no field of this class.
 */
package garnelia.freesafev2.main.command_manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.scanner.ScannerActivity;
import garnelia.freesafev2.main.MainActivity;

import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// The command manager tab (tab 2 of the main screen) against the demo BMS and the platform
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CommandManagerFragmentTest extends AppTestSupport {
    /**
     * Both fields are set by open(), so view(), text() and awaitReconnection() only work after it.
     */
    private MainActivity main;
    private CommandManagerFragment fragment;

    /** The command manager tab of an operator's main screen, once the BMS's state has arrived. */
    public static CommandManagerFragment openTab(MainActivity main, BmsDevice device) {
        // The fragment is looked up before the page is switched; the loop keeps the last
        // CommandManagerFragment it meets, and null is returned if there is none.
        CommandManagerFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommandManagerFragment) tab = (CommandManagerFragment) f;
        }
        main.mViewPager.setCurrentItem(2);
        IonApplication app = (IonApplication) main.getApplication();
        // The wait ends once the app's decoded state carries the device's build number, for
        // example 41 for the demo BMS or 38 in firmwareBelowBuild39IsRefused, which shows that at
        // least one frame from this BMS was read.
        runUntil("the BMS's state", () -> app.getBatteryState().getBuildNumber() == device.getState().buildNumber);
        return tab;
    }

    private void open() {
        // Connection type "Bluetooth" with the demo MAC, so BmsDevice answers over its GATT
        // connection.
        main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        fragment = openTab(main, device);
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Presses get configuration and waits for the list. */
    public static void getConfiguration(CommandManagerFragment tab) {
        tab.getView().findViewById(R.id.bt_get).performClick();
        // Both conditions are needed: the layout becomes visible, and field() can only find rows
        // the RecyclerView has already laid out as children, not items the adapter merely holds.
        runUntil("the BMS's configuration", () -> tab.ll_confLayout.getVisibility() == View.VISIBLE
                && tab.rv_bmsVariables.getChildCount() > 0);
    }

    /** The value field of the row of this configuration id. */
    public static EditText field(CommandManagerFragment tab, int confId) {
        // Only attached child views are searched, so a row that is not laid out on the screen is
        // not found and the AssertionError is thrown.
        RecyclerView list = tab.rv_bmsVariables;
        for (int i = 0; i < list.getChildCount(); i++) {
            BmsVariableAdapter.BmsVariableViewHolder row = (BmsVariableAdapter.BmsVariableViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Names start with "<id> - ", and the " - " keeps ids apart: for confId 1, the prefix
            // "1 - " does not match a row "12 - …".
            if (row.tv_name.getText().toString().startsWith(confId + " - ")) return row.et_value;
        }
        throw new AssertionError("no row for " + confId);
    }

    /**
     * Reads the device's live table, which BmsDevice only changes when the app writes "sw"; an id
     * with no entry gives null.
     */
    private String bmsConf(int id) {
        for (BmsDevice.ConfEntry entry : device.getConfiguration()) {
            if (entry.id == id) return entry.value;
        }
        return null;
    }

    /** The manager disconnects once a configuration is sent; the app connects again. */
    private void awaitReconnection() {
        IonBluetoothLeManager manager = ((IonApplication) main.getApplication()).ionBleManager;
        // Waiting first for the state to leave COMMUNICATING matters: without it the next wait
        // would pass at once, before the disconnection that follows a sent configuration.
        runUntil("the disconnection", () -> manager.getBluetoothState() != IonBluetoothLeManager.BluetoothState.COMMUNICATING);
        runUntil("the reconnection", () -> manager.getBluetoothState() == IonBluetoothLeManager.BluetoothState.COMMUNICATING);
    }

    private void toast(String text) {
        // ShadowToast.showedToast matches any toast shown so far in the test, not only the latest
        // one, so a second wait for the same text passes at once.
        runUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    @Test
    public void getsEditsFiltersAndSendsTheConfiguration() {
        open();
        // A long press on the first load title shows the debug text.
        view(R.id.tv_loadTitle1).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.tv_debugText).getVisibility());
        // The record frame carries the SOC under variable id 5, so this text shows that the debug
        // view lists decoded variables.
        runUntil("the debug text", () -> text(R.id.tv_debugText).contains(" - soc - ID : 5"));

        getConfiguration(fragment);
        // Every entry of the device's table gets an item, for example 12 for the demo BMS's table.
        assertEquals(device.getConfiguration().size(), fragment.rv_bmsVariables.getAdapter().getItemCount());
        assertEquals("3650", field(fragment, 1).getText().toString());
        assertEquals("SN-0001", field(fragment, BmsDevice.CONF_BATTERY_SERIAL_NUMBER).getText().toString());

        // Each edited field counts once, so two fields give "2 changes".
        field(fragment, 1).setText("3600");
        field(fragment, 7).setText("120");
        assertEquals("2 changes", text(R.id.textViewChanges));
        ((EditText) view(R.id.et_filter)).setText("current");
        runUntil("the filtered list", () -> fragment.rv_bmsVariables.getAdapter().getItemCount() == 2);

        view(R.id.bt_set).performClick();
        toast("Configuration sent to the BMS");
        assertEquals("3600", bmsConf(1));
        assertEquals("120", bmsConf(7));
        // Id 2 was not edited and keeps its value, so only changed entries are written.
        assertEquals("2500", bmsConf(2));
        // The test ends only after the app has reconnected following the write.
        awaitReconnection();
    }

    @Test
    public void aValueOutsideTheMapsBoundsIsRefused() {
        open();
        getConfiguration(fragment);
        // The check runs as the text changes: 5000 is above the maximum of 4300, so a toast
        // appears and the set button is disabled with no further action.
        field(fragment, 1).setText("5000");
        assertEquals("Wrong value\nMin: 3000.0\nMax: 4300.0", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.bt_set).isEnabled());
    }

    @Test
    public void firmwareBelowBuild39IsRefused() {
        // Set before open() so that the first frames already report build 38.
        device.getState().buildNumber = 38;
        open();
        // The refusal happens within the click, so no wait is needed before the toast and the
        // still hidden layout are checked.
        view(R.id.bt_get).performClick();
        assertEquals(main.getString(R.string.bms_firmware_too_low), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.ll_confLayout).getVisibility());
    }

    /** The demo BMS's SD card with this many records, a minute apart. */
    private void logRecords(int count) {
        // The list must hold at least one record; the first one serves as the template for every
        // copy.
        BmsDevice.State first = device.getSdRecords().get(0);
        device.getSdRecords().clear();
        for (int i = 0; i < count; i++) {
            // A Gson round trip makes a deep copy, so the records share no arrays. For a count of
            // 12, the times are first.time, +60000, …, +660000 ms.
            BmsDevice.State record = new Gson().fromJson(new Gson().toJson(first), BmsDevice.State.class);
            record.time = first.time + i * 60000L;
            device.getSdRecords().add(record);
        }
    }

    @Test
    public void sdCardTransferUploadsEachRecordOnceWithItsProgress() {
        // 12 records, each the same length since the copies differ only in time.
        logRecords(12);
        open();
        view(R.id.bt_sdTransfer).performClick();
        assertEquals("Transferring the SD card data…", text(R.id.tv_loadTitle1));
        assertEquals(View.VISIBLE, view(R.id.bt_stopActualProcess).getVisibility());
        List<String> progress = new ArrayList<>();
        runUntil("the end of the transfer", () -> {
            // Each distinct text of the second title is kept in the order it was first seen. Texts
            // that come and go between two polls are missed, so only the first three are compared.
            if (!progress.contains(text(R.id.tv_loadTitle2))) progress.add(text(R.id.tv_loadTitle2));
            return ShadowToast.showedToast("SD card transfer finished");
        });
        assertEquals("No operation in progress", text(R.id.tv_loadTitle1));
        List<String> records = platform.sdRecords(BmsDevice.DEMO_MAC);
        // A HashSet the same size as the list means no record reached the platform twice.
        assertEquals(records.size(), new HashSet<>(records).size()); // each record once
        // progress: bytes of whole records the platform took out of the size, first after 1300 bytes (5 records)
        int record = records.get(0).length();
        assertEquals(Arrays.asList("", "0/" + 12 * record, 5 * record + "/" + 12 * record), progress.subList(0, 3));
    }

    @Test
    public void theStopButtonEndsTheTransferAndRealtimeResumes() {
        // 40 records so that the transfer is still running when stop is pressed.
        logRecords(40);
        open();
        view(R.id.bt_sdTransfer).performClick();
        // The "/" shows that the SD card size is known, so the transfer has started.
        runUntil("the SD card size", () -> text(R.id.tv_loadTitle2).contains("/"));
        view(R.id.bt_stopActualProcess).performClick();
        // Stopping resets the labels within the click.
        assertEquals("No operation in progress", text(R.id.tv_loadTitle1));
        assertEquals(View.INVISIBLE, view(R.id.bt_stopActualProcess).getVisibility());
        // A new SOC that reaches the dashboard shows that realtime reading has resumed after the
        // stop.
        device.getState().soc = 50f;
        TextView soc = main.findViewById(R.id.textViewSoc);
        runUntil("the BMS's new SOC", () -> "50".equals(soc.getText().toString()));
        assertFalse(ShadowToast.showedToast("SD card transfer finished"));
    }

    private void setBmsClockOffset(long offset) throws Exception {
        // BmsDevice has no setter for clockOffset; getClock() adds it to the host's time, so
        // -86400000 puts the BMS one day behind.
        Field clock = BmsDevice.class.getDeclaredField("clockOffset");
        clock.setAccessible(true);
        clock.setLong(device, offset);
    }

    @Test
    public void setBmsTimeFromThePlatformOrOfflineFromThePhone() throws Exception {
        device.getSdRecords().clear(); // nothing for the realtime mode to upload while the platform is down
        open();
        setBmsClockOffset(-86400000L);
        view(R.id.bt_setBmsTimestamp).performClick();
        // Setting the time with the platform up starts with authenticating the BMS.
        assertEquals("Authenticating the BMS…", text(R.id.tv_loadTitle1));
        toast("BMS authenticated");
        // After authentication the BMS clock must be within 2 s of the host's time.
        assertEquals(System.currentTimeMillis(), device.getClock(), 2000);

        // With the platform down, the same button falls back to the phone's time and shows the
        // offline toast.
        platform.stop();
        // The first part already corrected the clock, so it is put one day behind again for the
        // offline case to have something to fix.
        setBmsClockOffset(-86400000L);
        view(R.id.bt_setBmsTimestamp).performClick();
        toast(main.getString(co.lanterel.android.ionbmsmanager.R.string.offline_mode));
        runUntil("the BMS's clock", () -> Math.abs(device.getClock() - System.currentTimeMillis()) < 2000);
    }

    @Test
    public void setsTheBatterySerialNumberFromTheDialogOrAScan() {
        open();
        view(R.id.bt_setBatterySerialNumber).performClick();
        // Confirming the dialog with an empty field is refused.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Invalid Battery ID");

        view(R.id.bt_setBatterySerialNumber).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_battery_id)).setText("SN-0042");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Configuration sent to the BMS");
        // The write changes both the table entry 123 and the state's serial number, since
        // BmsDevice copies id 123 into the state when "sw" arrives.
        assertEquals("SN-0042", bmsConf(BmsDevice.CONF_BATTERY_SERIAL_NUMBER));
        assertEquals("SN-0042", device.getState().batterySerialNumber);

        // The dialog is opened again only after the reconnection that follows the first write.
        awaitReconnection();
        view(R.id.bt_setBatterySerialNumber).performClick();
        // The neutral button starts the barcode scanner instead of taking typed text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A one-item array lets the lambda keep the intent it finds, since a lambda cannot assign
        // a local variable.
        Intent[] scan = new Intent[1];
        runUntil("the scanner", () -> (scan[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ScannerActivity.class.getName(), scan[0].getComponent().getClassName());
        assertEquals(310, scan[0].getIntExtra("INTENT_REQUEST_CODE", 0));
        // The scanner's answer is delivered to the main screen with the barcode in the extra.
        shadowOf(main).receiveResult(scan[0], Activity.RESULT_OK, new Intent().putExtra(ScannerActivity.EXTRA_SCANNER_BARCODE_CONTENT, "SN-0099"));
        // The wait is on the BMS rather than the toast, because "Configuration sent to the BMS"
        // was already shown earlier and showedToast would pass at once.
        runUntil("the scanned serial number in the BMS", () -> "SN-0099".equals(device.getState().batterySerialNumber));
        assertEquals("SN-0099", bmsConf(BmsDevice.CONF_BATTERY_SERIAL_NUMBER));
        awaitReconnection();
    }
}
