/*
 * Application object that chooses the battery source from the default_connection_type preference:
 * the Wi-Fi manager, the Bluetooth LE manager, or a locally built demo battery. Both methods read
 * the preference on each call, so a settings change applies on the next call.
 */
package garnelia.freesafev2;

import android.app.Application;

import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;
import co.lanterel.android.ionbmsmanager.IonWifiManager;

public class IonApplication extends Application {

    private static final int DEMO_CELL_NUMBER = 12;

    public IonBluetoothLeManager ionBleManager = IonBluetoothLeManager.getInstance();

    private Battery demoBattery;

    // The battery of the connection the settings name
    public Battery getBatteryState() {
        String connectionType = PrefUtils.getDefaultConnectionType(this);
        if (connectionType.equals("Wifi")) {
            return IonWifiManager.getInstance().connectedBattery;
        } else if (connectionType.equals("Demo")) {
            // Built lazily with 12 cells and then reused, so demo state lasts for the life of the
            // process.
            if (demoBattery == null) {
                demoBattery = new Battery(DEMO_CELL_NUMBER);
            }
            return demoBattery;
        }
        // Any other value, including the default "Bluetooth", uses the BLE manager.
        return ionBleManager.getConnectedBattery();
    }

    public void stopBmsConnection() {
        String connectionType = PrefUtils.getDefaultConnectionType(this);
        // Demo mode has no connection to stop.
        if (connectionType.equals("Bluetooth")) {
            ionBleManager.stopService();
        } else if (connectionType.equals("Wifi")) {
            IonWifiManager.getInstance().stopService();
        }
    }
}
