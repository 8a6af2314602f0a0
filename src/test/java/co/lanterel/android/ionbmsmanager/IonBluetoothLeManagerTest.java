/*
 * Drives IonBluetoothLeManager over BLE against a fresh BmsDevice and IonPlatform started for each
 * test. The tests then check both what the device keeps and what the manager broadcasts. setUp
 * resets the manager singleton, signs in to the platform, waits for the cached user, then inits
 * and starts the manager. Each test connects and waits for a battery update before it acts. Every
 * local broadcast on the manager's filter is collected in a list, which tests clear to see only
 * later ones. runUntil advances the Robolectric main looper while real time passes, so results
 * posted from background threads get delivered.
 */
package co.lanterel.android.ionbmsmanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.BmsDevice;
import stubs.IonPlatform;

import static android.os.Looper.getMainLooper;
import static co.lanterel.android.ionbmsmanager.IonBluetoothLeManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The manager against the BMS and platform stand-ins: what the BMS receives and keeps for each call
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IonBluetoothLeManagerTest {
    private static final String USER = "operator@company.example";
    private static final String PASSWORD = "operator-pass";
    /**
     * The demo device's MAC is used both to connect and to look up the SD records the platform has
     * received for it.
     */
    private static final String MAC = BmsDevice.DEMO_MAC;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in arrival order. Nothing empties it between
     * steps except the explicit clear() calls.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private IonPlatform platform;
    private BmsDevice device;
    private IonBluetoothLeManager manager;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.vm.name", "Dalvik"); // as on Android: Retrofit answers on the main thread
        platform = IonPlatform.start();
        device = BmsDevice.demo().startBle();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(BROADCAST_RECEIVER_ION_BLE_FILTER));
        // Clears the static singleton so this test gets a new manager, not one left connected or
        // configured by an earlier test.
        Field instance = IonBluetoothLeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = IonBluetoothLeManager.getInstance();
        IonApiUtils.edisonAuthentication(app, USER, PASSWORD);
        // Authentication answers asynchronously. The manager is only initialised once a cached
        // user exists, or after 5 s of real time.
        runUntil(() -> IonApiUtils.getCachedUser(app) != null, 5000);
        manager.init(app, USER, PASSWORD);
        manager.startService();
    }

    @After
    public void tearDown() {
        if (device != null) device.stop();
        if (platform != null) platform.stop();
        shadowOf(getMainLooper()).idle();
    }

    private void runUntil(BooleanSupplier done, long realMillis) throws InterruptedException {
        // Stops at the condition or at the real-time deadline, without failing; callers assert
        // afterwards. Each pass sleeps 2 ms and advances the looper 50 ms. A 5000 ms wait
        // therefore allows at most about 2500 passes, roughly 125 s of looper time.
        for (long end = System.currentTimeMillis() + realMillis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(2);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Waits up to 10 s for a broadcast carrying the extra and fails with the extra's name as the
     * message if none came.
     */
    private void runUntil(String extra) throws InterruptedException {
        runUntil(() -> received(extra) != null, 10000);
        assertTrue(extra, received(extra) != null);
    }

    /**
     * Returns the first collected broadcast carrying the extra, or null if none does.
     */
    private Intent received(String extra) {
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(extra)) return intent;
        }
        return null;
    }

    /**
     * A connection counts as made once the first battery-update broadcast arrives.
     */
    private void connect() throws InterruptedException {
        manager.connect(MAC);
        runUntil(EXTRA_BLE_BATTERY_UPDATED);
    }

    /**
     * Builds a value with only the variable's confId and the text set, which is all
     * setConfigurationFile is given here.
     */
    private static ConfigurationValue value(int confId, String value) {
        ConfigurationVariable variable = new ConfigurationVariable();
        variable.setConfId(confId);
        ConfigurationValue configurationValue = new ConfigurationValue();
        configurationValue.setConfigurationVariable(variable);
        configurationValue.setValue(value);
        return configurationValue;
    }

    /**
     * Reads back what the device stores for a configuration id; null if the id is absent.
     */
    private String bmsConf(int id) {
        for (BmsDevice.ConfEntry entry : device.getConfiguration()) {
            if (entry.id == id) return entry.value;
        }
        return null;
    }

    @Test
    public void setConfigurationSendsOneSpPerValueThenSw() throws Exception {
        connect();
        // Clears the broadcasts from connecting, so the progress list below holds only the set
        // operation's steps.
        broadcasts.clear();
        // the serial number makes a command longer than one 20-byte MLDP write
        manager.setConfigurationFile(Arrays.asList(value(1, "3600"), value(6, "120.5"), value(BmsDevice.CONF_BATTERY_SERIAL_NUMBER, "SN-LONG-SERIAL-000042")));
        runUntil(EXTRA_BLE_SET_CONF_TERMINATED);
        assertEquals("3600", bmsConf(1));
        assertEquals("120.5", bmsConf(6));
        assertEquals("SN-LONG-SERIAL-000042", bmsConf(BmsDevice.CONF_BATTERY_SERIAL_NUMBER));
        // Id 2 was not sent, so its value 2500 must stay as it was.
        assertEquals("2500", bmsConf(2));
        List<Integer> progress = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(EXTRA_BLE_OPERATION_PROGRESS)) progress.add(intent.getIntExtra(EXTRA_BLE_OPERATION_PROGRESS, -1));
        }
        // One progress broadcast per value, numbered 1, 2, 3 in the order the values were given.
        assertEquals(Arrays.asList(1, 2, 3), progress);
    }

    @Test
    public void authenticateBmsSetsTheBmsClockToThePlatformDateOrOfflineToThePhoneClock() throws Exception {
        TimeZone phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // the BMS keeps UTC whatever the phone's zone
        try {
            connect();
            // With the platform up, the clock is expected to come from the platform's date.
            manager.authenticateBms(USER, PASSWORD);
            runUntil(EXTRA_BLE_BMS_AUTH_SUCCESS);
            // the BMS answers setTimestampOk only to a setTimestamp; its clock comes from the packed date (to the second)
            assertEquals(System.currentTimeMillis(), device.getClock(), 2000);

            // Stopping the platform and nulling the field keeps tearDown from stopping it twice.
            // The next authentication has to go through the offline path, shown by the
            // offline_mode toast.
            platform.stop();
            platform = null;
            broadcasts.clear();
            manager.authenticateBms(USER, PASSWORD);
            runUntil(EXTRA_BLE_BMS_AUTH_SUCCESS);
            assertEquals(app.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
            assertEquals(System.currentTimeMillis(), device.getClock(), 2000);
        } finally {
            // Restores the default zone so later tests run with the phone's own zone.
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void sdCardTransferReadsTheSizeAndChunksAndEveryRecordReachesThePlatform() throws Exception {
        // Keeps a copy of the demo's records, then empties the device's list, so the transfer
        // below reads only what is added after connecting.
        List<BmsDevice.State> records = new ArrayList<>(device.getSdRecords());
        device.getSdRecords().clear(); // the records are logged once connected, so realtime mode has read none ahead
        connect();
        // Four copies of the demo records go onto the card; the final count of 8 is checked
        // against the platform.
        for (int i = 0; i < 4; i++) device.getSdRecords().addAll(records);
        manager.startSdCardUploadingProcess();
        runUntil(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED);
        // The size the BMS reports before sending chunks; it must equal the total length of all
        // records the platform receives.
        int size = received(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE).getIntExtra(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE, -1);
        runUntil(() -> platform.sdRecordCount(MAC) > 0, 5000); // the transfer uploads from 1300 bytes on
        assertTrue(platform.sdRecordCount(MAC) > 0);
        // what the transfer left below the upload size goes up from realtime mode within 15 s
        runUntil(() -> platform.sdRecordCount(MAC) >= 8, 20000);
        int uploaded = 0;
        for (String record : platform.sdRecords(MAC)) uploaded += record.length();
        assertEquals(8, platform.sdRecordCount(MAC));
        // No bytes are lost or duplicated between the part uploaded during the transfer and the
        // rest uploaded later.
        assertEquals(size, uploaded);
    }

    @Test
    public void unknownCommandAnswersSwitchToTheLegacyProtocol() throws Exception {
        // An old-firmware device answers the newer commands as unknown, which must move the
        // manager to the legacy protocol.
        device.setOldFirmware(true);
        connect(); // an old BMS answers only z: any battery update comes from the legacy frame
        assertEquals(0, manager.getBmsCommunicationMode()); // COMMUNICATION_REALTIME_LEGACY
        // SOC 76 and first cell 3301 mV must be decoded from the legacy frame.
        assertEquals(76, Math.round(manager.getConnectedBattery().getSoc()));
        assertEquals(3301, manager.getConnectedBattery().getCells().get(0).getVoltage());
    }

    @Test
    public void locationUpdateSendsGpsAndDistanceToTheBms() throws Exception {
        connect();
        Location location = new Location("gps");
        location.setLatitude(46.5197);
        location.setLongitude(6.6323);
        manager.updateBatteryLocationData(location, 7);
        // Waits until the device shows distance 1527 after the location update; the coordinates
        // are then checked on the device.
        runUntil(() -> device.getState().distance == 1527, 5000);
        assertEquals(1527, device.getState().distance);
        // A delta of 0 requires the coordinates to arrive exactly as the nearest float values.
        assertEquals(46.5197f, device.getLatitude(), 0f);
        assertEquals(6.6323f, device.getLongitude(), 0f);
    }

    @Test
    public void restoringTheInitialModeStopsAnSdTransferAndResumesRealtime() throws Exception {
        connect();
        manager.startSdCardUploadingProcess();
        // Waiting for the size broadcast makes sure the transfer is under way before the restore.
        runUntil(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE);
        broadcasts.clear();
        manager.restoreToInitialCommunicationMode();
        runUntil(EXTRA_BLE_BATTERY_UPDATED);
        // A battery update after the restore, with no terminated broadcast, shows that realtime
        // resumed and the transfer was stopped rather than run to its end.
        assertNull(received(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED));
    }
}
