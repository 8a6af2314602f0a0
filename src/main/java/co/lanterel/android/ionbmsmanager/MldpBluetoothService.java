/*
 * Manages one GATT connection at a time over the Android Bluetooth LE stack and reports back only
 * through broadcasts limited to this app's package. A bound client calls scanStart to receive
 * ACTION_BLE_SCAN_RESULT intents, then calls connect(address). The gatt callback discovers
 * services, turns on notifications for the data characteristic, and only then sends
 * ACTION_BLE_CONNECTED. writeMLDP sends text once that characteristic is known, and notifications
 * come back as ACTION_BLE_DATA_RECEIVED strings. bluetoothGatt and mldpData are shared between
 * client calls and Bluetooth callbacks, and both are reset on connect and when the current
 * connection drops.
 */
package co.lanterel.android.ionbmsmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bound service talking to a BMS over Bluetooth LE with the Microchip MLDP data channel.
 * Scan results, connection changes and received data are broadcast to this application.
 */
public class MldpBluetoothService extends Service {
    public static final String ACTION_BLE_SCAN_RESULT = "com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT";
    public static final String ACTION_BLE_REQ_ENABLE_BT = "com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT";
    public static final String ACTION_BLE_CONNECTED = "com.microchip.mldpterminal3.ACTION_BLE_CONNECTED";
    public static final String ACTION_BLE_DISCONNECTED = "com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED";
    public static final String ACTION_BLE_DATA_RECEIVED = "com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED";
    /**
     * Extra keys: address and name go with scan results, and data carries received text.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "BLE_SERVICE_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "BLE_SERVICE_DEVICE_NAME";
    public static final String EXTRA_DATA = "BLE_SERVICE_DATA";

    /**
     * Service and characteristic of the data channel. The descriptor below is written with
     * ENABLE_NOTIFICATION_VALUE so the peer starts sending notifications.
     */
    public static final UUID UUID_MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    public static final UUID UUID_MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    public static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT client, or null when there is none. It is replaced on each connect and cleared
     * when that same connection reports disconnected.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only after service discovery finds the data characteristic. While it is null, writeMLDP
     * returns without sending.
     */
    private BluetoothGattCharacteristic mldpData;

    public class LocalBinder extends Binder {
        public MldpBluetoothService getService() {
            return MldpBluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Stays null when the system has no Bluetooth manager. The methods that use the adapter
        // check for null first.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops both here so a scan or link does not keep running after clients have unbound.
        scanStop();
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * Besides reporting radio state, it broadcasts ACTION_BLE_REQ_ENABLE_BT each time it returns
     * false, including when there is no adapter, so the UI can ask the user to turn Bluetooth on.
     */
    public boolean isBluetoothRadioEnabled() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        broadcast(new Intent(ACTION_BLE_REQ_ENABLE_BT));
        return false;
    }

    public void scanStart() {
        // The scanner is fetched only with the radio on, and getBluetoothLeScanner can still
        // return null, hence the second check. Results arrive through scanCallback.
        BluetoothLeScanner scanner = isBluetoothRadioEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void scanStop() {
        // Checks the adapter directly instead of calling isBluetoothRadioEnabled, so stopping
        // (including on unbind) never broadcasts an enable request.
        BluetoothLeScanner scanner = bluetoothAdapter != null && bluetoothAdapter.isEnabled() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public boolean connect(String address) {
        if (address == null || !isBluetoothRadioEnabled()) {
            return false;
        }
        // Releases the previous GATT client before opening a new one. mldpData is cleared so
        // writes wait for the new discovery.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        mldpData = null;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct attempt. The outcome reaches gattCallback later,
        // so true only means the attempt started.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Only requests disconnection. Closing and clearing state happen in
            // onConnectionStateChange when STATE_DISCONNECTED arrives.
            bluetoothGatt.disconnect();
        }
    }

    public void writeMLDP(String data) {
        // Local copies keep the null check and the write on the same pair even if a Bluetooth
        // callback clears the fields in between.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = mldpData;
        if (gatt == null || characteristic == null) {
            return;
        }
        // ISO-8859-1 maps each char from 0 to 255 to one byte, the same mapping used for received
        // data. Characters outside that range become '?'.
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        // API 33 added the write that takes the value directly. Older versions must store the
        // value on the characteristic first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, bytes, characteristic.getWriteType());
        } else {
            characteristic.setValue(bytes);
            gatt.writeCharacteristic(characteristic);
        }
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // One broadcast per scan result, so the same device can be reported many times. The
            // name may be null.
            Intent intent = new Intent(ACTION_BLE_SCAN_RESULT);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, result.getDevice().getAddress());
            intent.putExtra(EXTRA_DEVICE_NAME, result.getDevice().getName());
            broadcast(intent);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The data characteristic can only be looked up after discovery finishes, and that
                // result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Runs for any disconnect, requested or not. Fields are cleared only if this is
                // the current connection, so a late callback from a replaced connection cannot
                // wipe the newer one.
                gatt.close();
                if (gatt == bluetoothGatt) {
                    bluetoothGatt = null;
                    mldpData = null;
                }
                broadcast(new Intent(ACTION_BLE_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_MLDP_SERVICE);
            BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(UUID_MLDP_DATA) : null;
            // A failed discovery or a peer without the data channel is dropped by disconnecting,
            // which ends in the disconnected broadcast above.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                gatt.disconnect();
                return;
            }
            // Enabling notifications locally does not make the peer send them; the descriptor
            // write below does that. mldpData is set before that write completes.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
            mldpData = characteristic;
            if (descriptor == null) {
                // With no descriptor to write, connected is reported at once. Otherwise it is
                // announced from onDescriptorWrite.
                broadcast(new Intent(ACTION_BLE_CONNECTED));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Completes the handshake started in onServicesDiscovered: finishing the write of the
            // config descriptor is what announces the connection.
            if (UUID_CLIENT_CONFIG.equals(descriptor.getUuid())) {
                broadcast(new Intent(ACTION_BLE_CONNECTED));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older callback passes the characteristic's stored value to the three-argument
            // form, so every API level takes one path.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (UUID_MLDP_DATA.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_BLE_DATA_RECEIVED);
                // Decodes one char per byte, mirroring writeMLDP.
                intent.putExtra(EXTRA_DATA, new String(value, StandardCharsets.ISO_8859_1));
                broadcast(intent);
            }
        }
    };
}
