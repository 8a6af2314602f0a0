package co.lanterel.android.ionbmsmanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.BmsDevice;

import static android.os.Looper.getMainLooper;
import static co.lanterel.android.ionbmsmanager.IonWifiManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The Wi-Fi manager against the BMS stand-in's access point and TCP server
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IonWifiManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private BmsDevice device;
    private IonWifiManager manager;
    private ServerSocket otherBms;
    private Thread otherBmsThread;

    @Before
    public void setUp() throws Exception {
        device = BmsDevice.demo().startWifi();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(BROADCAST_RECEIVER_ION_BLE_FILTER));
        Field instance = IonWifiManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = IonWifiManager.getInstance();
        device.joinAccessPoint();
        manager.init(app);
        manager.startService();
        manager.connect(BmsDevice.DEMO_NAME, "secret");
        runUntil(EXTRA_BLE_BATTERY_UPDATED);
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) manager.stopService();
        if (device != null) device.stop();
        if (otherBms != null) {
            otherBms.close();
            otherBmsThread.join(); // the port is free once it has left accept()
        }
        shadowOf(getMainLooper()).idle();
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void runUntil(String extra) throws InterruptedException {
        runUntil(() -> received(extra) != null);
        assertTrue(extra, received(extra) != null);
    }

    private Intent received(String extra) {
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(extra)) return intent;
        }
        return null;
    }

    private String bmsConf(int id) {
        for (BmsDevice.ConfEntry entry : device.getConfiguration()) {
            if (entry.id == id) return entry.value;
        }
        return null;
    }

    @Test
    public void readsRealtimeDataAndGetsAndSetsTheConfiguration() throws Exception {
        Battery battery = manager.connectedBattery;
        assertEquals(BmsDevice.DEMO_MAC, battery.getMacAddress()); // the access point's BSSID
        assertEquals(76, Math.round(battery.getSoc()));
        assertEquals(3301, battery.getCells().get(0).getVoltage());

        manager.getConfigurationFile();
        runUntil(EXTRA_BLE_GET_CONF_SUCCESS);
        List<ConfigurationValue> conf = received(EXTRA_BLE_GET_CONF_SUCCESS).getParcelableArrayListExtra(EXTRA_BLE_GET_CONF_SUCCESS);
        assertEquals(device.getConfiguration().size(), conf.size());
        for (ConfigurationValue value : conf) {
            assertEquals(bmsConf(value.getConfigurationVariable().getConfId()), value.getValue());
        }
        ConfigurationValue serial = conf.get(conf.size() - 1);
        assertEquals("Battery serial number", serial.getConfigurationVariable().getName()); // from configurationMap.json
        assertEquals(1, serial.getConfigurationVariable().getType());

        ConfigurationValue maxVoltage = conf.get(0);
        maxVoltage.setValue("3600");
        serial.setValue("SN-0042");
        manager.setConfigurationFile(Arrays.asList(maxVoltage, serial));
        runUntil(EXTRA_BLE_SET_CONF_TERMINATED);
        assertEquals("3600", bmsConf(1));
        assertEquals("SN-0042", bmsConf(BmsDevice.CONF_BATTERY_SERIAL_NUMBER));
        assertEquals("2500", bmsConf(2));
    }

    @Test
    public void sdTransferReadsTheSizeThenChunksUntilNoSdDataAndReturnsToRealtime() throws Exception {
        manager.startSdCardUploadingProcess();
        runUntil(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED);
        assertTrue(received(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE).getIntExtra(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE, 0) > 0);
        broadcasts.clear();
        runUntil(EXTRA_BLE_BATTERY_UPDATED);
    }

    /** Connects again, to a BMS that greets, reads one command, sends this answer and closes the connection. */
    private void reconnectToABmsAnswering(String answer) throws Exception {
        manager.stopService();
        runUntil(EXTRA_BLE_DISCONNECTED);
        device.stop();
        ServerSocket bms = otherBms = new ServerSocket();
        bms.setReuseAddress(true);
        bms.bind(new InetSocketAddress(BuildConfig.BMS_WIFI_ADDRESS, BmsDevice.WIFI_PORT));
        otherBmsThread = new Thread(() -> {
            while (true) {
                try (Socket client = bms.accept()) {
                    client.getOutputStream().write("*HELLO*\u00ff".getBytes(StandardCharsets.ISO_8859_1));
                    client.getInputStream().read(new byte[64]);
                    client.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        });
        otherBmsThread.start();
        broadcasts.clear();
        device.joinAccessPoint();
        manager.startService();
        manager.connect(BmsDevice.DEMO_NAME, "secret");
    }

    @Test
    public void aSizeReplyThatIsNoNumberEndsInADisconnection() throws Exception {
        reconnectToABmsAnswering("lots\u00ff\u00d6");
        manager.startSdCardUploadingProcess();
        runUntil(EXTRA_BLE_DISCONNECTED);
    }

    @Test
    public void aConnectionClosedInsideARecordIsNoBatteryData() throws Exception {
        // a realtime record cut after the timestamp, the variable count and the current's id
        reconnectToABmsAnswering("\u0038\u0000\u0000\u0000\u0001\u0000\u0004");
        runUntil(EXTRA_BLE_DISCONNECTED);
        assertNull(received(EXTRA_BLE_BATTERY_UPDATED));
    }

    @Test
    public void timestampAndLocationReachTheBms() throws Exception {
        Date date = new Date(1709214330000L); // 2024-02-29 13:45:30 UTC
        Location location = new Location("gps");
        location.setLatitude(46.5197);
        location.setLongitude(6.6323);
        manager.updateBatteryTimestamp(date);
        manager.updateBatteryLocationData(location, 7);
        runUntil(() -> device.getState().distance == 1527);
        assertTrue(received(EXTRA_BLE_SET_DATE_SUCCESS) != null);
        assertEquals(date.getTime(), device.getClock(), 10000);
        assertEquals(1527, device.getState().distance);
        assertEquals(46.5197f, device.getLatitude(), 0f);
        assertEquals(6.6323f, device.getLongitude(), 0f);
    }
}
