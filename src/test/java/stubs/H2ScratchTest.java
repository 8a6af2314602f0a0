package stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;
import co.lanterel.android.ionbmsmanager.IonWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class H2ScratchTest {
    private final List<String> extras = new ArrayList<>();

    private void listen(Application app) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    extras.add(key.replace("co.lanterel.android.lib.", ""));
                }
            }
        }, new IntentFilter(IonBluetoothLeManager.BROADCAST_RECEIVER_ION_BLE_FILTER));
    }

    private void cacheUser(Application app) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ION_API_PREF_CACHED_USER",
                "{\"id\":3,\"email\":\"admin@example.com\",\"isAdmin\":true,\"isOperator\":true,\"isOfflineModeEnabled\":true,"
                        + "\"person\":{\"firstName\":\"A\",\"lastName\":\"B\",\"company\":{\"id\":1,\"name\":\"Example Company\","
                        + "\"isAuthenticationRequiredForBms\":false,\"bmsWhitelist\":[]}}}").commit();
    }

    @Test
    public void ble() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cacheUser(app);
        listen(app);
        BmsDevice device = BmsDevice.demo().startBle();
        IonBluetoothLeManager manager = IonBluetoothLeManager.getInstance();
        manager.init(app, "admin@example.com", "secret");
        manager.startService();
        shadowOf(Looper.getMainLooper()).idle();
        manager.connect(BmsDevice.DEMO_NAME);
        for (int i = 0; i < 100 && !extras.contains("EXTRA_BLE_BATTERY_UPDATED"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        System.out.println("BLE extras: " + extras);
        Battery b = manager.getConnectedBattery();
        System.out.println("BLE battery: soc=" + b.getSoc() + " soh=" + b.getSoh() + " cur=" + b.getCurrent() + " cells=" + b.getCellNumber()
                + " v0=" + b.getCells().get(0).getVoltage() + " sn=" + b.getBatterySerialNumber() + " bms=" + b.getBmsSerialNumber()
                + " build=" + b.getBmsBuildNumber() + " chem=" + b.getChemistryName() + " mac=" + b.getMacAddress()
                + " net=" + b.getBatteryNetworkMacAddresses() + " netSoc=" + b.getBatteryNetworkSocs() + " errors=" + b.getErrors()
                + " relays=" + b.isDischargeRelayActive() + b.isChargeRelayActive() + " temps=" + b.getTemperatureSensors().get(0).getTemperature("°C")
                + " dist=" + b.getTraveledDistance() + " ts=" + new java.util.Date(b.getTimestamp()));
        assertTrue(extras.contains("EXTRA_BLE_BATTERY_UPDATED"));
        assertEquals(76, Math.round(b.getSoc()));
        assertEquals(3301, b.getCells().get(0).getVoltage());
        assertEquals("SN-0001", b.getBatterySerialNumber());
        assertEquals(BmsDevice.DEMO_MAC, b.getMacAddress());

        // configuration, SD card, then old firmware fallback
        extras.clear();
        manager.getConfigurationFile();
        for (int i = 0; i < 50 && !extras.contains("EXTRA_BLE_GET_CONF_SUCCESS"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        System.out.println("conf extras: " + extras);
        extras.clear();
        manager.startSdCardUploadingProcess();
        for (int i = 0; i < 50 && !extras.contains("EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        System.out.println("sd extras: " + extras);
        device.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bleOldFirmware() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cacheUser(app);
        listen(app);
        BmsDevice device = BmsDevice.demo().startBle();
        device.setOldFirmware(true);
        IonBluetoothLeManager manager = IonBluetoothLeManager.getInstance();
        manager.init(app, "admin@example.com", "secret");
        manager.startService();
        shadowOf(Looper.getMainLooper()).idle();
        manager.connect(BmsDevice.DEMO_MAC);
        for (int i = 0; i < 150 && !extras.contains("EXTRA_BLE_BATTERY_UPDATED"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Battery b = manager.getConnectedBattery();
        System.out.println("legacy extras: " + extras);
        System.out.println("legacy battery: soc=" + b.getSoc() + " cells=" + b.getCellNumber() + " v0=" + (b.getCells().isEmpty() ? -1 : b.getCells().get(0).getVoltage())
                + " build=" + b.getBmsBuildNumber() + " eq=" + b.getEqCycle() + " temps=" + b.getTemperatureSensors().size() + " errors=" + b.getErrors());
        assertEquals(76, Math.round(b.getSoc()));
        assertEquals(3301, b.getCells().get(0).getVoltage());
        device.stop();
    }

    @Test
    public void wifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        listen(app);
        BmsDevice device = BmsDevice.demo().startWifi();
        try {
            device.joinAccessPoint();
            IonWifiManager manager = IonWifiManager.getInstance();
            manager.init(app);
            manager.startService();
            shadowOf(Looper.getMainLooper()).idle();
            manager.connect(BmsDevice.DEMO_NAME, "secret");
            for (int i = 0; i < 100 && !extras.contains("EXTRA_BLE_BATTERY_UPDATED"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Battery b = manager.connectedBattery;
            System.out.println("wifi extras: " + extras);
            System.out.println("wifi battery: soc=" + b.getSoc() + " cells=" + b.getCellNumber() + " mac=" + b.getMacAddress() + " sn=" + b.getBatterySerialNumber());
            assertTrue(extras.contains("EXTRA_BLE_BATTERY_UPDATED"));
            assertEquals(76, Math.round(b.getSoc()));
            assertEquals(BmsDevice.DEMO_MAC, b.getMacAddress());
            extras.clear();
            manager.getConfigurationFile();
            for (int i = 0; i < 50 && !extras.contains("EXTRA_BLE_GET_CONF_SUCCESS"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("wifi conf extras: " + extras);
            extras.clear();
            manager.startSdCardUploadingProcess();
            for (int i = 0; i < 50 && !extras.contains("EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("wifi sd extras: " + extras);
            manager.stopService();
        } finally {
            device.stop();
        }
    }
}
