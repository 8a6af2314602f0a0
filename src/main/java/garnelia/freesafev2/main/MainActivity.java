/*
 * Hosts the four main tabs and links them to the battery connection chosen in the settings.
 * onCreate builds the pager, starts downloading the configuration, event and error maps into
 * PrefUtils, then starts a Bluetooth, Wifi or demo connection. While the activity is resumed, a
 * local broadcast receiver turns manager broadcasts into tab updates, toasts and reconnects; on
 * Bluetooth the connect itself waits for the service-started broadcast. Results from other screens
 * restart the connection, resolve a scanned serial number to a MAC address through the platform
 * API, or load a configuration flavor into the command manager.
 */
package garnelia.freesafev2.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.scanner.ScannerActivity;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.battery_network.BatteryNetworkFragment;
import garnelia.freesafev2.main.command_manager.CommandManagerFragment;
import garnelia.freesafev2.main.information.InformationFragment;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.IonApiService;
import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;
import co.lanterel.android.ionbmsmanager.IonWifiManager;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    // Status messages shown as they come
    private static final String[] STATUS_EXTRAS = {
            IonBluetoothLeManager.EXTRA_BMS_IS_WHITELISTED,
            IonBluetoothLeManager.EXTRA_BMS_IS_NOT_WHITELISTED,
            IonBluetoothLeManager.EXTRA_BMS_WHITELIST_REQUESTING,
            IonBluetoothLeManager.EXTRA_BMS_WHITELIST_REQUESTING_SUCCEEDED,
            IonBluetoothLeManager.EXTRA_BMS_WHITELIST_REQUESTING_FAILED,
            IonBluetoothLeManager.EXTRA_BLE_NO_MODULE,
            IonBluetoothLeManager.EXTRA_BLE_NOT_ENABLED,
            IonBluetoothLeManager.EXTRA_BLE_SCANNING,
            IonBluetoothLeManager.EXTRA_BLE_DEVICE_NOT_FOUND,
            IonBluetoothLeManager.EXTRA_BLE_CONNECTING,
            IonBluetoothLeManager.EXTRA_BLE_CONNECTION_FAILED,
            IonBluetoothLeManager.EXTRA_BLE_COMMUNICATING,
            IonBluetoothLeManager.EXTRA_BLE_DISCONNECTED};

    // Failures that end the command manager's operation
    private static final String[] FAILURE_EXTRAS = {
            IonBluetoothLeManager.EXTRA_BLE_GET_CONF_FAILED,
            IonBluetoothLeManager.EXTRA_BLE_BMS_AUTH_FAILED,
            IonBluetoothLeManager.EXTRA_EDISON_DATA_UPLOADED_FAILED};

    /**
     * Assigned in onCreate; the demo branch of startBmsConnection posts onto it, so it must be set
     * before that method runs.
     */
    public ViewPager mViewPager;

    /**
     * The fragments are created with the activity and kept in fields so broadcasts can update them
     * directly; their order in onCreate's list fixes the tab positions: 0 dashboard, 1
     * information, 2 command manager, 3 battery network.
     */
    private final DashboardFragment dashboardFragment = new DashboardFragment();
    private final InformationFragment informationFragment = new InformationFragment();
    private final CommandManagerFragment commandManagerFragment = new CommandManagerFragment();
    private final BatteryNetworkFragment batteryNetworkFragment = new BatteryNetworkFragment();

    /**
     * Set in onCreate; it holds the Bluetooth manager and the latest battery state that the
     * receiver reads.
     */
    private IonApplication ionApp;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no tab is restored: the pager shows the fragments this activity keeps and updates
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        ionApp = (IonApplication) getApplication();

        List<Fragment> fragments = Arrays.asList(dashboardFragment, informationFragment, commandManagerFragment, batteryNetworkFragment);
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(), fragments, getResources().getStringArray(R.array.main_tab_titles)));
        // With four fragments the limit is 3, so every page stays attached whichever tab is shown;
        // updateBatteryData returns early while the information or battery network view is
        // missing, so a detached page would block updates.
        mViewPager.setOffscreenPageLimit(fragments.size() - 1);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Bluetooth discovery tells which batteries of the network are reachable
                if (position == 3 && PrefUtils.getDefaultConnectionType(MainActivity.this).equals("Bluetooth")) {
                    // Index 3 is batteryNetworkFragment's place in the fragments list, so
                    // reordering that list means changing this check.
                    batteryNetworkFragment.enableBluetoothScanning();
                }
            }
        });

        // The downloads are asynchronous and the connection starts at once; connectBluetooth reads
        // whatever configuration map PrefUtils holds when the service-started broadcast arrives,
        // which may still be the previous session's or none.
        downloadMaps();
        startBmsConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // IonWifiManager broadcasts under the same action
        IntentFilter filter = new IntentFilter(IonBluetoothLeManager.BROADCAST_RECEIVER_ION_BLE_FILTER);
        // Registered only while resumed and unregistered in onPause, so broadcasts sent while
        // another activity is in front are not delivered here; the next battery update reads the
        // full state from the application again.
        LocalBroadcastManager.getInstance(this).registerReceiver(bmsReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bmsReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The application owns the connection, and it ends only when this activity is destroyed,
        // not when it is paused.
        ionApp.stopBmsConnection();
        super.onDestroy();
    }

    // The maps the screens read through PrefUtils
    private void downloadMaps() {
        IonApiService ionApiService = IonApiUtils.getIonApiService(PrefUtils.getEdisonUsername(this), PrefUtils.getEdisonPassword(this));
        // The three requests run in parallel, each storing its list under its own key, so the
        // order in which they finish does not matter.
        ionApiService.getBmsConfigurationMap().enqueue(keepMap(PrefUtils.CONFIGURATION_MAP));
        ionApiService.getBmsEventsMap().enqueue(keepMap(PrefUtils.BMS_EVENT_MAP));
        ionApiService.getBmsErrorMap().enqueue(keepMap(PrefUtils.BMS_ERROR_MAP));
    }

    /**
     * Builds a callback that stores a successful response body under key; T follows the call's
     * element type, so one helper serves all three map types. A non-successful response is
     * ignored, like a failure.
     */
    private <T> Callback<List<T>> keepMap(final String key) {
        return new Callback<List<T>>() {
            @Override
            public void onResponse(Call<List<T>> call, Response<List<T>> response) {
                if (response.isSuccessful()) {
                    PrefUtils.setMap(MainActivity.this, key, response.body());
                    // Skipped while the Information tab has no view yet.
                    if (informationFragment.getView() != null) {
                        // the Information tab names errors and events from these maps
                        informationFragment.setAdapters();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<T>> call, Throwable t) {
                // Offline: the maps kept from a previous session stay in use
            }
        };
    }

    private void startBmsConnection() {
        // equals is called on the setting, so it must not be null; any value other than Bluetooth
        // or Wifi falls to the demo branch.
        String connectionType = PrefUtils.getDefaultConnectionType(this);
        if (connectionType.equals("Bluetooth")) {
            // connects once the service has started (EXTRA_BLE_SERVICE_STARTED)
            ionApp.ionBleManager.startService();
        } else if (connectionType.equals("Wifi")) {
            // Wifi connects straight away: init, service start and connect are called in this
            // order with the stored SSID and password.
            IonWifiManager ionWifiManager = IonWifiManager.getInstance();
            ionWifiManager.init(this);
            ionWifiManager.startService();
            ionWifiManager.connect(PrefUtils.getWifiSsid(this), PrefUtils.getWifiPassword(this));
        } else {
            // Demo: no device, the tabs show the demo battery once they are built
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    updateBatteryData(ionApp.getBatteryState());
                }
            });
        }
    }

    /**
     * Called when the Bluetooth service reports it has started and after a disconnect; it reads
     * the name and map from the settings each time, so a name changed elsewhere is used on the
     * next connect.
     */
    private void connectBluetooth() {
        List<ConfigurationVariable> configurationMap = PrefUtils.getConfigurationMap(this);
        if (configurationMap.isEmpty()) {
            // no map from the platform yet: the manager keeps the one of its assets
            ionApp.ionBleManager.connect(PrefUtils.getBluetoothName(this));
        } else {
            ionApp.ionBleManager.connect(PrefUtils.getBluetoothName(this), configurationMap);
        }
    }

    private void updateBatteryData(Battery battery) {
        // Both checked views must exist before any tab is touched; the dashboard and command
        // manager are then updated without their own view check.
        if (informationFragment.getView() == null || batteryNetworkFragment.getView() == null) {
            return;
        }
        dashboardFragment.updateBatteryData(battery);
        informationFragment.updateBatteryData(battery);
        commandManagerFragment.updateDebugText(battery.getRecord());
        // The network tab is shown for every mode except NO_BATTERY_NETWORK, then filled with the
        // same battery.
        batteryNetworkFragment.showBatteryNetwork(battery.getBatteryNetworkMode() != Battery.BatteryNetworkMode.NO_BATTERY_NETWORK);
        batteryNetworkFragment.updateBatteryData(battery);
    }

    /**
     * Shows the message, then resets the command manager; it serves successful ends and failures
     * alike.
     */
    private void endOperation(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        commandManagerFragment.clearCommandManager();
    }

    private final BroadcastReceiver bmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on the shared action carries its meaning as an extra key, so intents
            // without extras are ignored.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // Only the first matching key in this chain is handled, so a bundle with several of
            // them is treated by the earliest; the failure, status, communicating and disconnect
            // checks below run in every case.
            if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_SERVICE_STARTED)) {
                connectBluetooth();
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_BATTERY_UPDATED)) {
                updateBatteryData(ionApp.getBatteryState());
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_GET_CONF_SUCCESS)) {
                // The extra under this key holds the parcelable configuration list, not a flag.
                commandManagerFragment.treatBluetoothBmsConfMessage(intent.getParcelableArrayListExtra(IonBluetoothLeManager.EXTRA_BLE_GET_CONF_SUCCESS));
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_OPERATION_PROGRESS)) {
                commandManagerFragment.updateOperationProgress(bundle.getInt(IonBluetoothLeManager.EXTRA_BLE_OPERATION_PROGRESS));
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE)) {
                // The SD card size becomes the maximum of the command manager's progress bar.
                commandManagerFragment.pb_loading.setMax(bundle.getInt(IonBluetoothLeManager.EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE));
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_SET_CONF_TERMINATED)) {
                endOperation(getString(R.string.set_conf_terminated_toast));
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED)) {
                endOperation(getString(R.string.sd_transfer_terminated_toast));
            } else if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_BMS_AUTH_SUCCESS)) {
                endOperation(getString(R.string.bms_authentication_success));
            }

            // Each failure key present ends the operation with the string it carries, so two
            // failures in one bundle give two toasts and two resets.
            for (String extra : FAILURE_EXTRAS) {
                if (bundle.containsKey(extra)) {
                    endOperation(bundle.getString(extra));
                }
            }

            for (String extra : STATUS_EXTRAS) {
                // getString returns null for an absent key or a non-string value, so only keys
                // carrying a non-empty message show a toast.
                String message = bundle.getString(extra);
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            // EXTRA_BLE_COMMUNICATING may also have shown a toast above; here its presence alone
            // rebuilds the network list.
            if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_COMMUNICATING)) {
                // A new battery: a new battery network list
                batteryNetworkFragment.setAdapters();
            }

            // Connect again to the Bluetooth name now in the settings (a battery network "connect" changes it)
            if (bundle.containsKey(IonBluetoothLeManager.EXTRA_BLE_DISCONNECTED)
                    && PrefUtils.getDefaultConnectionType(MainActivity.this).equals("Bluetooth")
                    && ionApp.ionBleManager.getBluetoothState() == IonBluetoothLeManager.BluetoothState.DISCONNECTED) {
                // The state check skips the reconnect when the manager has already left
                // DISCONNECTED by the time the broadcast is handled.
                connectBluetooth();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 200 returns from the settings, 300 from the scanner, and 400 brings a
        // configuration flavor.
        if (requestCode == 200) {
            // Back from the settings: restart with the new settings
            startBmsConnection();
            informationFragment.setAdapters();
        } else if (requestCode == 300) {
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK carries the barcode; any other result restarts the connection
                // with the settings unchanged.
                connectToScannedBattery(data.getStringExtra(ScannerActivity.EXTRA_SCANNER_BARCODE_CONTENT));
            } else {
                startBmsConnection();
            }
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // Non-OK results for 400, and request codes other than these three, are ignored.
            ConfigurationFlavor configurationFlavor = data.getParcelableExtra("INTENT_EXTRA_CONFIGURATION_FLAVOR");
            commandManagerFragment.loadComponentModelConfigurationFlavor(configurationFlavor);
        }
    }

    // The platform gives the BMS MAC address of the scanned battery serial number
    private void connectToScannedBattery(String serialNumber) {
        // The lookup is asynchronous, and startBmsConnection runs after it in every outcome, so a
        // failed lookup reconnects with the Bluetooth name already stored.
        IonApiUtils.getIonApiService(PrefUtils.getEdisonUsername(this), PrefUtils.getEdisonPassword(this))
                .findBmsMacAddress(serialNumber).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    // A successful body must contain a macAddress field; that MAC address replaces
                    // the Bluetooth name setting, which connectBluetooth reads next.
                    PrefUtils.setBluetoothName(MainActivity.this, response.body().get("macAddress").getAsString());
                } else {
                    Toast.makeText(MainActivity.this, R.string.serial_number_not_found_toast, Toast.LENGTH_LONG).show();
                }
                startBmsConnection();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MainActivity.this, R.string.server_unreachable, Toast.LENGTH_LONG).show();
                startBmsConnection();
            }
        });
    }
}
