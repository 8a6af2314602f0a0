package co.lanterel.android.ionbmsmanager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.data.model.BatteryEvent;
import co.lanterel.android.ionbmsmanager.data.model.BatterySdCardChunk;
import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;
import co.lanterel.android.ionbmsmanager.data.model.user.User;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager class for the BLE BMS
 */
@SuppressWarnings({"ConstantConditions", "FieldCanBeLocal", "unused", "Convert2Diamond", "Internal"})
public class IonBluetoothLeManager {
    private final static String TAG = "IonBluetoothLeManager";
    private final static String TAG_TEST = TAG + "-test";
    private final static String TAG_SERVER = TAG + "-server";

    //*********************************************************************************************
    // Intent filter for ion bluetooth le service
    //*********************************************************************************************
    public static final String BROADCAST_RECEIVER_ION_BLE_FILTER = "co.lanterel.android.lib.BROADCAST_RECEIVER_ION_BLE_FILTER";

    // Ion bluetooth service events
    public static final String EXTRA_BLE_SERVICE_STARTED = "co.lanterel.android.lib.EXTRA_BLE_SERVICE_STARTED";
    public static final String EXTRA_BLE_SERVICE_STOPPED = "co.lanterel.android.lib.EXTRA_BLE_SERVICE_STOPPED";
    public static final String EXTRA_BLE_NO_MODULE = "co.lanterel.android.lib.EXTRA_BLE_NO_MODULE";
    public static final String EXTRA_BLE_NOT_ENABLED = "co.lanterel.android.lib.EXTRA_BLE_NOT_ENABLED";
    public static final String EXTRA_BLE_SCANNING = "co.lanterel.android.lib.EXTRA_BLE_SCANNING";
    public static final String EXTRA_BLE_DEVICE_NOT_FOUND = "co.lanterel.android.lib.EXTRA_BLE_DEVICE_NOT_FOUND";
    public static final String EXTRA_BLE_DEVICE_FOUND = "co.lanterel.android.lib.EXTRA_BLE_DEVICE_FOUND";
    public static final String EXTRA_BLE_CONNECTING = "co.lanterel.android.lib.EXTRA_BLE_CONNECTING";
    public static final String EXTRA_BLE_CONNECTED = "co.lanterel.android.lib.EXTRA_BLE_CONNECTED";
    public static final String EXTRA_BLE_CONNECTION_FAILED = "co.lanterel.android.lib.EXTRA_BLE_CONNECTION_FAILED";
    public static final String EXTRA_BLE_DISCONNECTED = "co.lanterel.android.lib.EXTRA_BLE_DISCONNECTED";
    public static final String EXTRA_BLE_COMMUNICATING = "co.lanterel.android.lib.EXTRA_BLE_COMMUNICATING";
    public static final String EXTRA_BLE_ESTABLISHING_COMMUNICATION = "co.lanterel.android.lib.EXTRA_BLE_ESTABLISHING_COMMUNICATION";

    // Ion bluetooth transfers
    public static final String EXTRA_BLE_CHUNK_RECEIVED = "co.lanterel.android.lib.EXTRA_BLE_CHUNK_RECEIVED";
    public static final String EXTRA_BLE_OPERATION_PROGRESS = "co.lanterel.android.lib.EXTRA_BLE_OPERATION_PROGRESS";

    // Ion battery profiles
    public static final String EXTRA_BLE_BATTERY_UPDATED = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_UPDATED";
    public static final String EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE";
    public static final String EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED";
    public static final String EXTRA_BLE_GET_CONF_SUCCESS = "co.lanterel.android.lib.EXTRA_BLE_GET_CONF_SUCCESS";
    public static final String EXTRA_BLE_GET_CONF_FAILED = "co.lanterel.android.lib.EXTRA_BLE_GET_CONF_FAILED";
    public static final String EXTRA_BLE_SET_CONF_TERMINATED = "co.lanterel.android.lib.EXTRA_BLE_SET_CONF_TERMINATED";

    // Whitelist validation from API
    public static final String EXTRA_BMS_IS_WHITELISTED = "EXTRA_BMS_IS_WHITELISTED";
    public static final String EXTRA_BMS_IS_NOT_WHITELISTED = "EXTRA_BMS_IS_NOT_WHITELISTED";

    // Bms whitelist request
    public static final String EXTRA_BMS_WHITELIST_REQUESTING = "EXTRA_BMS_WHITELIST_REQUESTING";
    public static final String EXTRA_BMS_WHITELIST_REQUESTING_SUCCEEDED = "EXTRA_BMS_WHITELIST_REQUESTING_SUCCEEDED";
    public static final String EXTRA_BMS_WHITELIST_REQUESTING_FAILED = "EXTRA_BMS_WHITELIST_REQUESTING_FAILED";

    // Ion bluetooth Edison event
    public static final String EXTRA_BLE_BMS_AUTH_SUCCESS = "co.lanterel.android.lib.EXTRA_BLE_BMS_AUTH_SUCCESS";
    public static final String EXTRA_BLE_BMS_AUTH_FAILED = "co.lanterel.android.lib.EXTRA_BLE_BMS_AUTH_FAILED";
    public static final String EXTRA_EDISON_DATA_UPLOADED_SUCCEEDED = "co.lanterel.android.lib.EXTRA_EDISON_DATA_UPLOADED_SUCCEEDED";
    public static final String EXTRA_EDISON_DATA_UPLOADED_FAILED = "co.lanterel.android.lib.EXTRA_EDISON_DATA_UPLOADED_FAILED";
    public static final String EXTRA_BMS_HISTORICAL_DATA = "co.lanterel.android.lib.EXTRA_BMS_HISTORICAL_DATA";

    //*********************************************************************************************
    // Private attributes
    //*********************************************************************************************

    // Singleton
    private static IonBluetoothLeManager instance;

    // Commands
    private final String COMMAND_RT_LEGACY = "z";
    private final String COMMAND_RT_FULL_STATE = "rtf";
    private final String COMMAND_RT_STATE = "rt";
    private final String COMMAND_GET_SD_CARD_CHUNCK_V1 = "sd";
    private final String COMMAND_GET_SD_CARD_CHUNCK_V2 = "gvc";
    private final String COMMAND_GET_SD_CARD_SIZE = "sds";
    private final String COMMAND_GET_CONF = "getConf";
    private final String COMMAND_SET_PARAMETER = "sp";
    private final String COMMAND_WRITE_CONF = "sw";
    private final String COMMAND_SET_TIMESTAMP = "setTimestamp";
    private final String COMMAND_SET_INCREMENT_DISTANCE = "incDistance";
    private final String COMMAND_SET_GPS = "gpsCoord";

    private final String RESPONSE_NO_SD_DATA = "noSdData";
    private final String RESPONSE_UNKNOWN_COMMAND = "unknown command\u00FF";
    private final String RESPONSE_END_MESSAGE = "\u00FF\u00D6";

    // Time
    private final long CONNECT_TIME = 10000;
    private int CONNECTION_TIMEOUT_LIMIT = 5;
    private final long SCAN_TIME = 5000;

    // MISC
    private final long DOWNLOAD_SDCARD_CHUNK_SIZE = 128; // bytes
    private final long UPLOAD_SDCARD_CHUNK_SIZE = 1300; // bytes
    private final long UPLOAD_SDCARD_TIMER = 1000 * 15; // max delay between consecutive SD card uploading
    private final long UPLOAD_RT_SNAPSHOT = 1000 * 30; // delay between consecutive RT snapshot is uploading
    private static final int SD_CARD_SIZE_NOT_DEFINED = -1; // byte;

    // Communication constants
    private static final int COMMUNICATION_REALTIME_LEGACY = 0; // Mode if the bms support only legacy protocol
    private static final int COMMUNICATION_REALTIME = 1; // Mode for realtime rt command
    private static final int COMMUNICATION_HYBRIDE_RT_SD = 2; // Mode for hybride realtime(rt command)/SD card (sd command) mode
    public static final int COMMUNICATION_SD_CARD = 3; // Mode for only sd card download (sd command)
    public static final int COMMUNICATION_GET_CONF = 4; // Mode for getting the binary file from bms
    public static final int COMMUNICATION_SET_CONF = 5; // Mode for sending the binary file to bms
    private static final int COMMUNICATION_SET_VARIABLE = 6; // Mode for sending the timestamp and GPS data to bms


    // Context
    private Context context;

    // ION API Service
    private IonPrivateApiService ionPrivateApiService;

    // Battery
    private Battery connectedBattery;
    private BmsDataReader reader;
    private List<ConfigurationVariable> confMap;

    // Bluetooth
    private BroadcastReceiver bleServiceReceiver;
    private ServiceConnection bleServiceConnection;
    private MldpBluetoothService bleService;
    private boolean isBluetoothServiceConnected = false;
    private BluetoothState bluetoothState = BluetoothState.STARTING;
    private long connectionInitialTimestamp;
    private boolean stoppingServiceFlag = false;

    // Timers & timeouts
    private Handler connectTimeoutHandler;
    private Handler scanStopHandler;
    private int connectionTimeoutCounter;

    // Scan and connect
    private boolean isScanning;
    private List<BleDevice> btDevices = new ArrayList<BleDevice>();
    private String deviceName = "";

    // Communication
    private int bmsInitialCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
    private int sdCardProtocolVersion = 2;
    private int bmsCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
    private int bmsActualCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
    private String lastSentCommand = "";
    private String bluetoothStream = "";
    private String sdCardData = "";
    private int sdCardDataSent = 0;
    private int sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
    private int bmsFilePointerIncrement = 0;
    private Boolean bluetoothStreamChecker = false;
    private int bluetoothFailedPacketCounter = 0;
    private Boolean isUploadingSdCardData = false;
    private long timerSdCard = System.currentTimeMillis();
    private long timerRealtimeSnapshot = 0;
    private List<String> commandStack = new ArrayList<>();
    private int commandsToSendSize = 0;
    private int compatibilityCheckCounter = 0;

    //*********************************************************************************************
    // Singleton
    //*********************************************************************************************
    private IonBluetoothLeManager() {

    }

    // The instance is created lazily. init must run before any other method, because context,
    // reader and handlers are null until then.
    public static IonBluetoothLeManager getInstance() {
        if (instance == null) {
            instance = new IonBluetoothLeManager();
        }
        return (instance);
    }

    //*********************************************************************************************
    // Public methods
    //*********************************************************************************************

    /**
     * Call this method before any other for setting up context and credentials.
     */

    public void init(Context context, String edisonUsername, String edisonPassword) {
        // The singleton holds this context for the life of the process, so the application context
        // is kept instead of the caller's.
        this.context = context.getApplicationContext();
        this.connectedBattery = new Battery();
        this.reader = new BmsDataReader(context);
        this.ionPrivateApiService = IonApiUtils.getIonPrivateApiService(edisonUsername, edisonPassword);
        this.bleServiceReceiver = new BleServiceBroadcastReceiver();
        this.connectTimeoutHandler = new Handler();

        initConfMap();
    }

    /**
     * Calling this start the BLE service. This allow the manager to start to scan and connect to bms
     */
    public void startService() {
        bluetoothState = BluetoothState.STARTING;

        // Blocks the calling thread in 50 ms steps until a pending stopService thread has finished
        // unbinding. Starting again earlier would race that teardown.
        while (stoppingServiceFlag) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stoppingServiceFlag = false;

        // Without a Bluetooth adapter, nothing is bound or registered. stopService catches the
        // resulting unbind and unregister exceptions.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            // Set up BLE service
            final Intent intent = new Intent(context, MldpBluetoothService.class);
            context.bindService(intent, bleServiceConnection, Context.BIND_AUTO_CREATE);

            // Set up BLE broadcast receiver
            scanStopHandler = new Handler();

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT");
            intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT");
            intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED");
            intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED");
            intentFilter.addAction("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED");

            // The RECEIVER_NOT_EXPORTED flag exists from API 33. It keeps broadcasts from other
            // apps out of this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(bleServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(bleServiceReceiver, intentFilter);
            }
        }
    }

    /**
     * Call this to stop the BLE service. This method should always be called for cleansing the service.
     */
    public void stopService() {
        stoppingServiceFlag = true;
        bluetoothState = BluetoothState.STOPPING;

        new Thread() {
            @Override
            public void run() {

                try {

                    // Setting actual bluetooth state
                    bluetoothState = BluetoothState.DISCONNECTING;
                    // Make sure that we are going to stop
                    connectTimeoutHandler.removeCallbacks(sendMessage);
                    connectTimeoutHandler.removeCallbacks(abortConnection);

                    // Waiting for the last packet if there is a stream being received
                    int wait = 0;
                    // Waits at most 20 × 50 ms = 1 s for a reply in progress before closing the
                    // link.
                    while (bluetoothStreamChecker && wait < 20) {
                        Thread.sleep(50);
                        wait++;
                    }

                    // Waiting for the last packet after disconnection
                    Thread.sleep(100);
                    disconnect();
                    if (bleService != null) {
                        bleService.disconnect();
                    }

                    bluetoothState = BluetoothState.STOPPED;
                    // STOPPED is broadcast before the receiver is unregistered and the service is
                    // unbound.
                    sendMessageToBroadcastReceiver(EXTRA_BLE_SERVICE_STOPPED, context.getString(R.string.service_stopped));

                    // The stream is cleared through the handler, so the reset runs on the same
                    // thread that appends packets to it.
                    connectTimeoutHandler.post(resetStream);

                    try {
                        if (bleServiceReceiver != null) {
                            context.unregisterReceiver(bleServiceReceiver);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    bluetoothState = BluetoothState.STOPPED;

                    try {
                        context.unbindService(bleServiceConnection);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    stoppingServiceFlag = false;
                    LogUtils.logD(TAG, "IonBluetoothLeManager service stopped");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Call this method to trigger BMS scanning and connection.
     *
     * @param macAddress BMS device name
     */
    public void connect(String macAddress, List<ConfigurationVariable> confMap) {
        // This list replaces the one loaded from assets in init.
        this.confMap = confMap;
        connect(macAddress);
    }

    /**
     * Call this method to trigger BMS scanning and connection. The manager calls the API in order
     * to check if the current device is allowed to connect to the provided BMS device name. You
     * should listen to these broadcast varibles to be informed about the authentication with API status
     * EXTRA_BMS_IS_WHITELISTED
     * EXTRA_BMS_IS_NOT_WHITELISTED
     * EXTRA_BMS_WHITELIST_REQUESTING_SUCCEEDED;
     * EXTRA_BMS_WHITELIST_REQUESTING_FAILED;
     *
     * @param macAddress BMS device name
     */
    public void connect(String macAddress) {

        User cachedUser = IonApiUtils.getCachedUser(context);
        boolean whitelistRequired;

        if (cachedUser != null) {
            whitelistRequired = cachedUser.getPerson().getCompany().getIsAuthenticationRequiredForBms();
        } else {
            whitelistRequired = false;
        }

        // refresh the whitelist from the API when authentication is required
        if (whitelistRequired) {
            refreshBmsWhitelistAndConnect(macAddress);
        } else {

            if (IonApiUtils.isBmsWhitelisted(context, macAddress)) {
                sendMessageToBroadcastReceiver(EXTRA_BMS_IS_WHITELISTED, context.getString(R.string.bms_whitelisted));
                btConnect(macAddress);
            } else {
                sendMessageToBroadcastReceiver(EXTRA_BMS_IS_NOT_WHITELISTED, context.getString(R.string.bms_not_whitelisted));
            }

        }

    }

    /**
     * Connecting via bluetooth(after checking whitelist)
     *
     * @param deviceName bluetooth device name
     */
    private void btConnect(String deviceName) {
        if (IonApiUtils.isBmsWhitelisted(context, deviceName)) {

            sendMessageToBroadcastReceiver(EXTRA_BMS_IS_WHITELISTED, context.getString(R.string.bms_whitelisted));

            this.deviceName = deviceName;

            // Uploads started before this moment are ignored when their response arrives.
            connectionInitialTimestamp = System.currentTimeMillis();
            bmsInitialCommunicationMode = COMMUNICATION_HYBRIDE_RT_SD;
            bmsCommunicationMode = COMMUNICATION_HYBRIDE_RT_SD;
            bmsActualCommunicationMode = COMMUNICATION_HYBRIDE_RT_SD;
            sdCardProtocolVersion = 2;

            // if some connection is already opened, don't start it again
            if (bluetoothState != BluetoothState.CONNECTED && bluetoothState != BluetoothState.CONNECTING && bluetoothState != BluetoothState.COMMUNICATING) {
                // Resetting Battery
                connectedBattery.resetBat();
                sdCardData = "";
                sdCardDataSent = 0;
                sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
                isUploadingSdCardData = false;
                bmsFilePointerIncrement = 0;

                LogUtils.logD(TAG, "START CONNECTION BT");

                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        connectionTimeoutCounter = 0;

                        // Only scan in other cases
                        if (CONNECTION_TIMEOUT_LIMIT > 0) {
                            btDevices.clear();
                            sendMessageToBroadcastReceiver(EXTRA_BLE_SCANNING, context.getString(R.string.scanning_bms));
                            scanStart();
                        }
                    } else {
                        sendMessageToBroadcastReceiver(EXTRA_BLE_NOT_ENABLED, context.getString(R.string.ble_module_disabled));
                        bluetoothState = BluetoothState.DISCONNECTED;
                    }
                } else {
                    sendMessageToBroadcastReceiver(EXTRA_BLE_NO_MODULE, context.getString(R.string.no_ble_module));
                    bluetoothState = BluetoothState.DISCONNECTED;
                }
            } else {
                if (bluetoothState == BluetoothState.CONNECTED) {
                    sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTION_FAILED, context.getString(R.string.already_connected_to_bms));
                } else if (bluetoothState == BluetoothState.CONNECTING) {
                    sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTION_FAILED, context.getString(R.string.already_connected_to_bms));
                }
            }
        } else {
            sendMessageToBroadcastReceiver(EXTRA_BMS_IS_NOT_WHITELISTED, context.getString(R.string.bms_not_whitelisted));
        }
    }

    /**
     * Method for disconnecting from the current connected bluetooth device
     */
    public void disconnect() {
        bluetoothState = BluetoothState.DISCONNECTING;
        new Thread() {
            @Override
            public void run() {
                try {

                    // Make sure that we are going to stop
                    connectTimeoutHandler.removeCallbacks(sendMessage);
                    connectTimeoutHandler.removeCallbacks(abortConnection);

                    // Waiting for the last packet if there is a stream being received
                    int wait = 0;
                    while (bluetoothStreamChecker && wait < 20) {
                        Thread.sleep(50);
                        wait++;
                    }

                    // Waiting for the last packet after disconnection
                    Thread.sleep(100);
                    if (bleService != null) {
                        bleService.disconnect();
                    }
                    connectTimeoutHandler.post(resetStream);

                    LogUtils.logD(TAG, "Disconnected from BMS");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();

    }

    /**
     * Start the process of getting configuration File from the bluetooth connected battery
     * success and error will be broadcasted as EXTRA_BLE_GET_CONF_SUCCESS and EXTRA_BLE_GET_CONF_FAILED
     */
    public void getConfigurationFile() {
        LogUtils.logD(TAG, "GET CONF PRESSED");
        // Only the mode changes here. getConf is sent once the current reply completes.
        bmsCommunicationMode = COMMUNICATION_GET_CONF;
    }

    /**
     * Start the set process of configuration File to the bluetooth connected battery
     */
    public void setConfigurationFile(List<ConfigurationValue> configuration) {
        bmsCommunicationMode = COMMUNICATION_SET_CONF;
        commandStack.clear();

        for (int i = 0; i < configuration.size(); i++) {
            // One sp command per parameter, in list order, formatted as |confId|value|sp+. The sw
            // command is queued last, so the parameters are stored only after all of them are set.
            commandStack.add("|" + configuration.get(i).getConfigurationVariable().getConfId() + "|" + configuration.get(i).getValue() + "|" + COMMAND_SET_PARAMETER + "+");
        }
        commandStack.add(COMMAND_WRITE_CONF + "+");
        commandsToSendSize = commandStack.size();
    }

    /**
     * Start the process of downloading the battery SD card to the cloud
     */
    public void startSdCardUploadingProcess() {
        // Resetting the size makes SD mode ask for it with sds before requesting any data.
        sdCardDataSent = 0;
        sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
        bmsCommunicationMode = COMMUNICATION_SD_CARD;
    }

    /**
     * Updating the battery location acquired from the GPS or other location systems
     *
     * @param location
     * @param incrementDistance
     */
    public void updateBatteryLocationData(Location location, int incrementDistance) {
        // Saving location in connectedBattery
        connectedBattery.setLocation(location);
        // Sending GPS location to battery
        String latitude = floatToBmsFormatedString((float) location.getLatitude());
        String longitude = floatToBmsFormatedString((float) location.getLongitude());
        String distance = intToBmsFormatedString(incrementDistance);

        // Location updates are not queued while a configuration or SD operation is running, so
        // they cannot interleave with its replies.
        if (bmsCommunicationMode != COMMUNICATION_GET_CONF && bmsCommunicationMode != COMMUNICATION_SET_CONF && bmsCommunicationMode != COMMUNICATION_SD_CARD) {
            // Each queued command fits one 20-character write: gpsCoord (8) + 4 + 4 + "+" is 17
            // characters, incDistance (11) + 4 + "+" is 16, and setTimestamp (12) + 4 + "+" is 17.
            commandStack.add(COMMAND_SET_GPS + latitude + longitude + "+");
            commandStack.add(COMMAND_SET_INCREMENT_DISTANCE + distance + "+");
            bmsCommunicationMode = COMMUNICATION_SET_VARIABLE;
        }
    }

    /**
     * Start the authentication process with the cloud so the current user can connect to the bms
     *
     * @param username Username token to authenticate with the API
     * @param password Password token to use with the username whenever connecting to the API
     */
    public void authenticateBms(String username, String password) {
        String macAddress = IonBluetoothLeManager.getInstance().getConnectedBattery().getMacAddress();
        BatteryEvent batteryEvent = new BatteryEvent(IonBluetoothLeManager.getInstance().getConnectedBattery());
        IonPrivateApiService ionPrivateApiService = IonApiUtils.getIonPrivateApiService(username, password);

        Call<JsonObject> call = ionPrivateApiService.getBmsAuthenticationToken(macAddress, batteryEvent);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Validate.isResponseSuccessful(response)) {
                    JsonObject responseBody = response.body();
                    // The BMS clock is set from the server time, sent as epoch milliseconds, not
                    // from the phone.
                    long date = responseBody.get("currentDate").getAsLong();
                    String token = responseBody.get("bmsAuthenticationToken").getAsString();

                    Date newDate = new Date(date);
                    String hexDate = dateToBmsFormatedString(newDate);
                    commandStack.add(COMMAND_SET_TIMESTAMP + hexDate + "+");
                    bmsCommunicationMode = COMMUNICATION_SET_VARIABLE;
                } else if (response.code() == 401) {
                    sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_FAILED, context.getString(R.string.edison_authentication_failed));
                } else {
                    try {
                        JSONObject errorMessageJson = new JSONObject(response.errorBody().string());
                        String errorMessage = errorMessageJson.getString("message");
                        sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_FAILED, errorMessage);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_FAILED, context.getString(R.string.edison_internal_error));
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // If there is an error with the API
                User cachedUser = IonApiUtils.getCachedUser(context);

                // if the user is cached
                if (cachedUser != null) {
                    //Check if off line mode is enabled
                    if (IonApiUtils.isBmsOfflineAuthEnabled(cachedUser.isOfflineModeEnabled())) {
                        // Getting the time from the phone
                        long date = System.currentTimeMillis();
                        Date newDate = new Date(date);
                        String hexDate = dateToBmsFormatedString(newDate);
                        commandStack.add(COMMAND_SET_TIMESTAMP + hexDate + "+");
                        bmsCommunicationMode = COMMUNICATION_SET_VARIABLE;

                        Toast.makeText(context, context.getString(R.string.offline_mode), Toast.LENGTH_SHORT).show();
                    } else {
                        // else we use the server
                        sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_FAILED, context.getString(R.string.edison_unreachable));
                    }
                } else {
                    // If the user is not cached we use the server
                    sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_FAILED, context.getString(R.string.edison_unreachable));

                }
            }
        });
    }

    /**
     * Change the current communication mode to the initial mode. Usually used after disconnecting
     * from the battery.
     */
    public void restoreToInitialCommunicationMode() {
        bmsCommunicationMode = bmsInitialCommunicationMode;
    }

    //*********************************************************************************************
    // Private helper method
    //*********************************************************************************************

    // Private method for communication
    // Sending a command via bluetooth
    private void sendNextCommand() {
        // bluetoothStream collects packets until a handler reports a full reply, so it must be
        // emptied before the next command. Otherwise the next reply would be appended to the old
        // one.
        bluetoothStream = "";
        bluetoothStreamChecker = false;

        if (bluetoothState == BluetoothState.COMMUNICATING && isBluetoothServiceConnected) {
            // Stays true while a reply is awaited. stopService and disconnect wait on it for at
            // most 20 × 50 ms = 1 s.
            bluetoothStreamChecker = true;

            LogUtils.logD(TAG, "Message ended : SEND NEW BT MESSAGE");
            LogUtils.logD(TAG, "Communication mode = " + bmsCommunicationMode);

            // Sending realtime legacy command
            if (bmsCommunicationMode == COMMUNICATION_REALTIME_LEGACY) {
                sendRtLegacyCommand();
                // Sending realtime command
            } else if (bmsCommunicationMode == COMMUNICATION_REALTIME) {
                sendRtCommand();
                // Sending the command for getting the conf
            } else if (bmsCommunicationMode == COMMUNICATION_GET_CONF) {
                sendGetConfFileCommand();
                // Sending the set conf command
            } else if (bmsCommunicationMode == COMMUNICATION_SET_CONF || bmsCommunicationMode == COMMUNICATION_SET_VARIABLE) {
                sendNextCommandFromStack();
                // Sending hybrid mode rt and sd card
            } else if (bmsCommunicationMode == COMMUNICATION_HYBRIDE_RT_SD) {
                // Hybrid mode alternates rt with an SD chunk request. If the last command was
                // anything else (z, sds or a stack command), nothing is written here, and the 2 s
                // watchdog then restarts the exchange with rt.
                if (isLastCommandSentSdCard() || lastSentCommand.equals(COMMAND_GET_CONF)) {
                    sendRtCommand();
                } else if (lastSentCommand.equals(COMMAND_RT_STATE)) {
                    sendSdCommand();
                }
                // Sending sd card mode
            } else if (bmsCommunicationMode == COMMUNICATION_SD_CARD) {
                // if the sd card size is not defined we call it
                if (sdCardSize == SD_CARD_SIZE_NOT_DEFINED) {
                    // The size is requested once per download. manageSdCommunication sets it, and
                    // noSdData resets it.
                    sendSdCardSizeCommand();
                    // if the size is defined we get the sd card data in a loop
                } else {
                    sendSdCommand();
                }
            }
            // Records the mode the command just went out in, so the incoming reply is dispatched
            // on it even if bmsCommunicationMode changes before the reply ends.
            bmsActualCommunicationMode = bmsCommunicationMode;
        } else {
            // If the service is disconnected we shouldn't send command and reset message handler
            connectTimeoutHandler.removeCallbacks(sendMessage);
        }
    }

    // Method for verification if the last command sent from the app
    // was SD Card command of first version or second version (gvc)
    private boolean isLastCommandSentSdCard() {
        return lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V1) || lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V2);
    }

    private boolean manageRealtimeLegacyCommunication() {

        // If the stream should end with the end of message character (0xFF, 0xD6)
        if (bluetoothStream.contains(RESPONSE_END_MESSAGE)) {
            reader.updateBatteryValues(connectedBattery, bluetoothStream, 1);
            sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");

            return true;
        }
        return false;
    }

    private boolean manageRealtimeCommunication() {
        List<BmsRecord> rawData = reader.treatSdCardData(bluetoothStream);
        if (!rawData.isEmpty()) {
            reader.updateBatteryValues(connectedBattery, rawData.get(0));

            // Upload RT snapshot to the cloud
            uploadRealtimeSnaphot();

            sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");
            return true;
        }
        return false;
    }

    // Logic used to manage the response from the battery for the SD card command
    private boolean manageSdCommunication() {

        // Verifying if the sd card size command was sent
        if (lastSentCommand.equals(COMMAND_GET_SD_CARD_SIZE)) {
            // Verifying if the c header response was sent (sds)
            if (bluetoothStream.contains(RESPONSE_END_MESSAGE)) {
                // Only the exact sequence sds, Ok, end marker is removed, so the size digits must
                // sit outside it and nothing else may remain. Any other leftover text makes
                // parseInt throw NumberFormatException inside the broadcast receiver.
                sdCardSize = Integer.parseInt(bluetoothStream.replace(COMMAND_GET_SD_CARD_SIZE + "Ok" + RESPONSE_END_MESSAGE, ""));
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE, sdCardSize);
                sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, 0);
                return true;
            }

            // verifying if a battery answered to the normal protocol (sd command)
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V1)) {
            // Verifying if the responsed data is equal to the requested chunk
            if (bluetoothStream.length() == DOWNLOAD_SDCARD_CHUNK_SIZE) {
                sdCardData += bluetoothStream;

                // Upload data to the cloud if the limit size is reached
                if (!isUploadingSdCardData && sdCardData.length() >= UPLOAD_SDCARD_CHUNK_SIZE) {
                    uploadSdCardDataChunkToServer(sdCardData);
                }
                return true;

                // Checking if the battery ended the transfer (noSdData)
            } else if (bluetoothStream.equals(RESPONSE_NO_SD_DATA)) {
                sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
                sdCardDataSent = 0;
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED, "");

                bmsCommunicationMode = bmsInitialCommunicationMode;
                bmsActualCommunicationMode = bmsCommunicationMode;

                return true;
            }

            // verifying if a battery answered with the API v2 command (gvc)
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V2)) {

            // The -1000 sentinel makes the length check below fail (no stream is -998 long) when
            // the reply is too short to hold a header or the header could not be read.
            int dataSize = -1000;
            if (bluetoothStream.length() > 2) {
                try {
                    List<Integer> sdCardResponse = BmsDataReader.getUnsignedBytes(bluetoothStream);
                    int sizeLSB = sdCardResponse.get(1);
                    int sizeMSB = sdCardResponse.get(0);

                    // The first two characters carry the chunk length, most significant byte
                    // first. Example: 0x01, 0x00 gives 256, so the complete reply is 258
                    // characters. The short cast turns lengths of 0x8000 or more negative, and
                    // such a length can never match the check below.
                    dataSize = (short) ((sizeMSB << 8) | sizeLSB);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The reply is complete only when it holds exactly the two header characters plus the
            // announced payload. Shorter streams return false and keep accumulating. Only the
            // payload, without the header, is added to sdCardData.
            if (bluetoothStream.length() == dataSize + 2) {
                sdCardData += bluetoothStream.substring(2);

                // Upload data to the cloud if the limit size is reached
                if (!isUploadingSdCardData && sdCardData.length() >= UPLOAD_SDCARD_CHUNK_SIZE) {
                    uploadSdCardDataChunkToServer(sdCardData);
                }
                return true;

                // Checking if the battery ended the transfer (noSdData)
            } else if (bluetoothStream.equals(RESPONSE_NO_SD_DATA)) {
                sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
                sdCardDataSent = 0;
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED, "");

                bmsCommunicationMode = bmsInitialCommunicationMode;
                bmsActualCommunicationMode = bmsCommunicationMode;

                return true;
            }
        }

        return false;
    }

    // Logic used to manage the response from the battery if it's running the hybrid communication mode rt command and sd card command
    private boolean manageHybridCommunication() {
        // If last sent command was rt command
        if (lastSentCommand.equals(COMMAND_RT_STATE)) {
            // Converting hex to int
            List<BmsRecord> rawData = reader.treatSdCardData(bluetoothStream);

            // Update bms for realtime data
            if (!rawData.isEmpty()) {
                reader.updateBatteryValues(connectedBattery, rawData.get(0));

                // Upload RT snapshot to the cloud
                uploadRealtimeSnaphot();

                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");
                return true;
            }


            /***************************************************************************************
             * Verification if we are using v1 protocol or v2
             **************************************************************************************/
            // If we are using the first version of the protocol
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V1)) {
            // Verifying if the responsed data is equal to the requested chunk
            if (bluetoothStream.length() == DOWNLOAD_SDCARD_CHUNK_SIZE) {
                sdCardData += bluetoothStream;
                LogUtils.logD(TAG, sdCardData);

                // Upload data to the cloud if the limit size is reached
                if (!isUploadingSdCardData) {
                    if (sdCardData.length() >= UPLOAD_SDCARD_CHUNK_SIZE) {
                        uploadSdCardDataChunkToServer(sdCardData);
                        // Upload either once 1300 characters are buffered, or after
                        // UPLOAD_SDCARD_TIMER if a complete record is waiting. Each upload
                        // restarts the timer.
                        timerSdCard = System.currentTimeMillis();
                        // Uploading sd card data after the timer
                    } else if (System.currentTimeMillis() - timerSdCard > UPLOAD_SDCARD_TIMER) {
                        if (reader.treatSdCardData(sdCardData).size() > 0) {
                            uploadSdCardDataChunkToServer(sdCardData);
                            timerSdCard = System.currentTimeMillis();
                        }
                    }
                }

                return true;

                // Checking if the battery ended the transfer (noSdData)
            } else if (bluetoothStream.equals(RESPONSE_NO_SD_DATA)) {
                // In hybrid mode, the end of SD data only completes the reply. The mode stays
                // hybrid, and the next command is rt.
                return true;
            }

            // verifying if a battery answered with the API v2 command (gvc)
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V2)) {

            int dataSize = -1000;
            if (bluetoothStream.length() > 2) {
                try {
                    List<Integer> sdCardResponse = BmsDataReader.getUnsignedBytes(bluetoothStream);
                    int sizeLSB = sdCardResponse.get(1);
                    int sizeMSB = sdCardResponse.get(0);

                    dataSize = (short) ((sizeMSB << 8) | sizeLSB);

                } catch (UnsupportedEncodingException ignored) {
                }
            }

            if (bluetoothStream.length() == dataSize + 2) {
                sdCardData += bluetoothStream.substring(2);
                LogUtils.logD(TAG, "size : " + dataSize);
                LogUtils.logD(TAG, sdCardData);
                return true;
                // Checking if the battery ended the transfer (noSdData)
            } else if (bluetoothStream.equals(RESPONSE_NO_SD_DATA)) {
                return true;
            }
        }

        // Upload data to the cloud if the limit size is reached
        if (!isUploadingSdCardData) {
            if (sdCardData.length() >= UPLOAD_SDCARD_CHUNK_SIZE) {
                uploadSdCardDataChunkToServer(sdCardData);
                timerSdCard = System.currentTimeMillis();
                // Uploading sd card data after the timer
            } else if (System.currentTimeMillis() - timerSdCard > UPLOAD_SDCARD_TIMER) {
                if (reader.treatSdCardData(sdCardData).size() > 0) {
                    uploadSdCardDataChunkToServer(sdCardData);
                    timerSdCard = System.currentTimeMillis();
                } else {
                    LogUtils.logD(TAG, "No record to send to server");
                }
            }
        }

        return false;
    }

    // Logic used to manage the response from the battery if it's running the get configuration communication mode
    private boolean manageGetConfCommunication() {
        sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, bluetoothStream.length());
        // The configuration reply is accumulated until the end marker. Until then only the
        // received length is reported as progress.
        if (bluetoothStream.contains(RESPONSE_END_MESSAGE)) {
            // The mode is restored before parsing, so the next command follows the initial mode
            // whether or not parsing succeeds.
            bmsCommunicationMode = bmsInitialCommunicationMode;
            bmsActualCommunicationMode = bmsCommunicationMode;

            String bmsStream = bluetoothStream.replace(RESPONSE_END_MESSAGE, "");
            ArrayList<ConfigurationValue> configuration = reader.convertBmsRawConfiguration(confMap, bmsStream);
            // An empty parse result is reported as a failure, not as an empty configuration.
            if (configuration.size() > 0) {
                sendMessageToBroadcastReceiver(EXTRA_BLE_GET_CONF_SUCCESS, configuration);
            } else {
                sendMessageToBroadcastReceiver(EXTRA_BLE_GET_CONF_FAILED, context.getString(R.string.get_conf_failed));
            }

            return true;
        }
        return false;
    }

    // Logic used to manage the response from the battery if it's running the set configuration communication mode
    private boolean manageSetConfCommunication() {
        if (bluetoothStream.contains(RESPONSE_END_MESSAGE)) {
            // Each parameter and the final sw reply with an end marker. After the last one the
            // operation ends and the link is closed.
            if (commandStack.isEmpty()) {
                bmsCommunicationMode = bmsInitialCommunicationMode;
                bmsActualCommunicationMode = bmsCommunicationMode;
                sendMessageToBroadcastReceiver(EXTRA_BLE_SET_CONF_TERMINATED, "");
                disconnect();
            } else {
                // Progress counts commands already taken from the stack. Example: 3 parameters
                // plus sw give 4, and after the first reply the stack holds 3, so progress is 1.
                int commandsSent = commandsToSendSize - commandStack.size();
                sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, commandsSent);
            }


            return true;
        }
        return false;
    }

    // Logic used to manage the response from the battery if it's running the set variable communication mode
    private boolean manageSetVariableCommunication() {
        if (bluetoothStream.contains(RESPONSE_END_MESSAGE)) {

            if (bluetoothStream.contains(COMMAND_SET_TIMESTAMP + "Ok")) {
                sendMessageToBroadcastReceiver(EXTRA_BLE_BMS_AUTH_SUCCESS, context.getString(R.string.bms_authentication_success));
                // Zeroing the SD timer makes the 15 s condition true at once, so buffered SD data
                // is uploaded as soon as the BMS accepts the timestamp.
                timerSdCard = 0;
            }

            // The manager returns to the initial mode only once every queued command has been
            // answered. Each end marker releases the next command.
            if (commandStack.isEmpty()) {
                bmsCommunicationMode = bmsInitialCommunicationMode;
                bmsActualCommunicationMode = bmsCommunicationMode;
            }

            return true;
        }
        return false;
    }


    // Sending rt command part
    private void sendRtCommand() {
        bleService.writeMLDP(COMMAND_RT_STATE + "+");
        lastSentCommand = COMMAND_RT_STATE;
    }

    // Sending sd card size command
    private void sendSdCardSizeCommand() {
        bleService.writeMLDP(COMMAND_GET_SD_CARD_SIZE + "+");
        lastSentCommand = COMMAND_GET_SD_CARD_SIZE;
    }

    // Sending sd card command part
    private void sendSdCommand() {
        // If the bms supports the legacy api version (sd)
        if (sdCardProtocolVersion == 1) {
            // Sending command
            bleService.writeMLDP(COMMAND_GET_SD_CARD_CHUNCK_V1 + bmsFilePointerIncrement + "+");
            // Reseting pointer
            bmsFilePointerIncrement = 0;
            lastSentCommand = COMMAND_GET_SD_CARD_CHUNCK_V1;
            // If the bms supports the api v2 (gvc)
        } else if (sdCardProtocolVersion == 2) {
            bleService.writeMLDP(COMMAND_GET_SD_CARD_CHUNCK_V2 + bmsFilePointerIncrement + "+");
            // Reseting pointer
            bmsFilePointerIncrement = 0;
            lastSentCommand = COMMAND_GET_SD_CARD_CHUNCK_V2;
        }
    }

    // Sending rt legacy command
    private void sendRtLegacyCommand() {
        bleService.writeMLDP(COMMAND_RT_LEGACY + "+");
        lastSentCommand = COMMAND_RT_LEGACY;
    }

    // Sending conf command for getting the binary file form battery
    private void sendGetConfFileCommand() {
        bleService.writeMLDP(COMMAND_GET_CONF + "+");
        lastSentCommand = COMMAND_GET_CONF;
    }

    // Sending the next command from the command stack
    private void sendNextCommandFromStack() {
        if (!commandStack.isEmpty()) {
            String command = commandStack.remove(0);
            // Each writeMLDP call carries at most 20 characters. Longer commands, such as sp lines
            // with long values, are split.
            if (command.length() > 20) {
                writeMldpLargeString(command);
            } else {
                bleService.writeMLDP(command);
            }
        }
    }

    // Sending string larger than 20 characters
    private void writeMldpLargeString(String string) {
        List<String> stringList = new ArrayList<>();
        int index = 0;
        while (index < string.length()) {
            stringList.add(string.substring(index, Math.min(index + 20, string.length())));
            index += 20;
        }

        for (String s : stringList) {
            try {
                Thread.sleep(100);
                bleService.writeMLDP(s);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Private method to connect to a BmsDevice
     *
     * @param bmsDevice bmsDevice
     */
    private void connectWithAddress(BleDevice bmsDevice) {
        // Setting bms data
        connectedBattery.setMacAddress(bmsDevice.getAddress());

        if (bmsDevice.getName() != null && !bmsDevice.getName().isEmpty()) {
            connectedBattery.setAccessPointName(bmsDevice.getName());
        } else {
            connectedBattery.setAccessPointName(deviceName);
        }

        // Informing the broadcast receiver of connecting state
        sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTING, context.getString(R.string.bms_connecting));

        // Set the bluetoothState to CONNECTING
        bluetoothState = BluetoothState.CONNECTING;

        // Protection set up
        connectTimeoutHandler.postDelayed(abortConnection, CONNECT_TIME);

        bleService.connect(bmsDevice.getAddress());
    }

    /**
     * Start scanning for Bms devices
     */
    private void scanStart() {
        if (!isScanning) {
            // Start BLE scanning for devices
            if (bleService.isBluetoothRadioEnabled()) {
                isScanning = true;
                bleService.scanStart();
                scanStopHandler.postDelayed(stopScan, SCAN_TIME);
            } else {
                sendMessageToBroadcastReceiver(EXTRA_BLE_NOT_ENABLED, "");
            }
        }
    }

    /**
     * Stop scanning for Bms devices
     */
    private void scanStop() {
        if (isScanning) {
            bleService.scanStop();
            isScanning = false;
        }
    }

    /**
     * Method for sending a string intent with specified key value and a string message
     *
     * @param extra   intent key value
     * @param message intent string message
     */
    private void sendMessageToBroadcastReceiver(String extra, String message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Method for sending a int intent with specified key value and an integer message
     *
     * @param extra   intent key value
     * @param message intent integer message
     */
    private void sendMessageToBroadcastReceiver(String extra, int message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Method for sending a array list intent with specified key value and an array list message
     *
     * @param extra   intent key value
     * @param message intent array list message
     */
    private void sendMessageToBroadcastReceiver(String extra, ArrayList<ConfigurationValue> message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putParcelableArrayListExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Method for sending a array list intent with specified key value and an array list message
     *
     * @param extra   intent key value
     * @param message intent array list message
     */
    private void sendRecordsToBroadcastReceiver(String extra, ArrayList<BmsRecord> message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putParcelableArrayListExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static String convertToHexadecimal(String input){
        StringBuilder hexBuilder = new StringBuilder();

        byte[] bytes = input.getBytes();
        for (byte b : bytes) {
            hexBuilder.append(String.format("\\u%04X", b & 0xFF));
        }
        return hexBuilder.toString();
    }

    // Sending a byte square of sd card data to edison
    private void uploadSdCardDataChunkToServer(String data) {
        Log.d(TAG, "devData1: "+data);
        Log.d(TAG, "devData: "+convertToHexadecimal(data));
        BatterySdCardChunk sdCardChunk = new BatterySdCardChunk(connectedBattery.getMacAddress(), "0.2.0", data);
        List<BmsRecord> records = reader.treatSdCardData(data);
        int dataLength = 0;
        for (BmsRecord record : records) {
            dataLength += record.getRawData().length();
        }
        // Set before the request is queued, so no second chunk upload starts until a response for
        // this one arrives.
        isUploadingSdCardData = true;
        LogUtils.logD(TAG_SERVER, "app " + dataLength);
        LogUtils.logD(TAG_SERVER, "app records number  " + records.size());

        final long uploaderLaunchTimer = System.currentTimeMillis() ;

        ionPrivateApiService.uploadSdCardDataChunk(sdCardChunk).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // We make sure that this upload was launched after the current connection started
                if (uploaderLaunchTimer > connectionInitialTimestamp) {
                    if (Validate.isResponseSuccessful(response)) {
                        int length = response.body().get("readableCharactersNumber").getAsInt();
                        // The server reports how many characters it could parse. Only that prefix
                        // is dropped, and the rest stays buffered for the next upload.
                        sdCardData = sdCardData.substring(length);
                        // The BMS read pointer advances only after the server has accepted data.
                        // sendSdCommand sends the accumulated increment with the next sd or gvc
                        // command and resets it to 0.
                        bmsFilePointerIncrement += length;
                        // Upload progress is reported only for an explicit SD download, not for
                        // hybrid mode.
                        if (bmsCommunicationMode == COMMUNICATION_SD_CARD) {
                            sdCardDataSent += length;
                            sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, sdCardDataSent);
                        }

                        sendMessageToBroadcastReceiver(EXTRA_EDISON_DATA_UPLOADED_SUCCEEDED, length);
                        // The records parsed before the upload are broadcast, including any the
                        // server did not count as readable.
                        sendRecordsToBroadcastReceiver(EXTRA_BMS_HISTORICAL_DATA, (ArrayList) records);

                        LogUtils.logD(TAG_SERVER, "response from API");
                        LogUtils.logD(TAG_SERVER, "serv ---------------------------------- " + length);
                        LogUtils.logD(TAG_SERVER, "serv ---------------------------------- remaning = " + sdCardData.length());
                    }
                    isUploadingSdCardData = false;
                    LogUtils.logD(TAG_SERVER, "END");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // We make sure that this upload was launched after the current connection started
                if (uploaderLaunchTimer > connectionInitialTimestamp) {
                    LogUtils.logD(TAG_SERVER, "error loading from API");
                    // After a failed upload, the manager stops requesting SD chunks and only polls
                    // realtime data. isUploadingSdCardData is not cleared here.
                    bmsCommunicationMode = COMMUNICATION_REALTIME;
                    sendMessageToBroadcastReceiver(EXTRA_EDISON_DATA_UPLOADED_FAILED, "Failed sending data. Reconnect to BMS with internet to upload to the cloud.");
                }
            }
        });
    }

    private void uploadRealtimeSnaphot() {

        // Realtime snapshots are uploaded at most once every 30 s. The timestamp is taken before
        // the request, so a failed upload is not retried sooner.
        if (System.currentTimeMillis() > timerRealtimeSnapshot + UPLOAD_RT_SNAPSHOT) {

            BatteryEvent batteryEvent = new BatteryEvent(connectedBattery);
            timerRealtimeSnapshot = System.currentTimeMillis();
            ionPrivateApiService.uploadRealtimeSnaphot(batteryEvent).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (Validate.isResponseSuccessful(response)) {
                        JsonObject responseBody = response.body();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    LogUtils.logD(TAG_SERVER, "error loading from API");
                }
            });
        }
    }

    private void refreshBmsWhitelistAndConnect(final String macAddress) {

        sendMessageToBroadcastReceiver(EXTRA_BMS_WHITELIST_REQUESTING, context.getString(R.string.updating_bms_whitelist));

        Call<User> call = ionPrivateApiService.getUserInformation();
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    String userJson = gson.toJson(response.body());
                    PreferenceUtils.setCachedUser(context, userJson);

                    sendMessageToBroadcastReceiver(EXTRA_BMS_WHITELIST_REQUESTING_SUCCEEDED, context.getString(R.string.whitelist_updated));

                    // Update done. Trying to connect if service is working
                    if (bluetoothState != BluetoothState.STOPPED && bluetoothState != BluetoothState.STOPPING) {
                        btConnect(macAddress);
                    }
                } else {
                    // A rejected request clears the cached user.
                    PreferenceUtils.setCachedUser(context, "");
                    sendMessageToBroadcastReceiver(EXTRA_BMS_WHITELIST_REQUESTING_FAILED, context.getString(R.string.edison_authentication_failed));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                sendMessageToBroadcastReceiver(EXTRA_BMS_WHITELIST_REQUESTING_FAILED, context.getString(R.string.edison_unreachable));
            }
        });
    }

    private String floatToBmsFormatedString(float gps) {
        // Same four-character big-endian encoding as dateToBmsFormatedString, applied to the raw
        // IEEE-754 bits of the float. The latitude or longitude is narrowed from double to float
        // before this call.
        return new String(ByteBuffer.allocate(4).putFloat(gps).array(), StandardCharsets.ISO_8859_1);
    }

    private String intToBmsFormatedString(int val) {
        return new String(ByteBuffer.allocate(4).putInt(val).array(), StandardCharsets.ISO_8859_1);
    }

    private String dateToBmsFormatedString(Date date) {
        Calendar gpsTime = Calendar.getInstance();
        gpsTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        gpsTime.setTime(date);

        int timeInEpoch = 0; // Years are counted from 2011
        // Packs the UTC date into one int: year minus 2011 in bits 26 to 31 (6 bits, so 2011 to
        // 2074), month in bits 22 to 25, day in bits 17 to 21, hour in bits 12 to 16, minute in
        // bits 6 to 11 and second in bits 0 to 5. Example: 2011-01-01 00:00:00 gives (1 << 22) |
        // (1 << 17) = 0x00420000.
        timeInEpoch |= (gpsTime.get(Calendar.YEAR) - 2011) << 26;
        // Calendar.MONTH is zero-based, so one is added to store months 1 to 12.
        timeInEpoch |= (gpsTime.get(Calendar.MONTH) + 1) << 22;
        timeInEpoch |= gpsTime.get(Calendar.DAY_OF_MONTH) << 17;
        timeInEpoch |= gpsTime.get(Calendar.HOUR_OF_DAY) << 12;
        timeInEpoch |= gpsTime.get(Calendar.MINUTE) << 6;
        timeInEpoch |= gpsTime.get(Calendar.SECOND) << 0;

        // ByteBuffer writes big-endian, and ISO-8859-1 maps each byte 0-255 to exactly one char.
        // The int therefore becomes exactly four characters, in the same order as its bytes.
        return new String(ByteBuffer.allocate(4).putInt(timeInEpoch).array(), StandardCharsets.ISO_8859_1);

    }

    //*********************************************************************************************
    // Getters
    //*********************************************************************************************

    public int getBmsCommunicationMode() {
        return bmsCommunicationMode;
    }

    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    public Battery getConnectedBattery() {
        return connectedBattery;
    }

    //*********************************************************************************************
    // Runnable
    //*********************************************************************************************

    //-----------------------------------------
    // Runnable for stop scanning for the device
    //-----------------------------------------
    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            LogUtils.logD(TAG, "NO DEVICE FOUND");
            sendMessageToBroadcastReceiver(EXTRA_BLE_DEVICE_NOT_FOUND, "No device found matching " + deviceName);
            bluetoothState = BluetoothState.DISCONNECTED;
            // A scan that ends without a match leaves the state DISCONNECTED. A new connect call
            // is needed to try again.
            connectionTimeoutCounter = CONNECTION_TIMEOUT_LIMIT;
            scanStop();
        }
    };

    //--------------------------------------
    // Runnable used to send message to bluetooth
    // -------------------------------------
    private Runnable sendMessage = new Runnable() {
        @Override
        public void run() {
            if ((bluetoothState == BluetoothState.CONNECTED || bluetoothState == BluetoothState.COMMUNICATING) && isBluetoothServiceConnected) {
                // sendMessage reschedules itself every 1000 ms, and only received data resets the
                // counter. After five resends without any packet, the link is dropped.
                if (bluetoothFailedPacketCounter < 5) {
                    LogUtils.logD(TAG, "SEND BT MESSAGE DELAYED");
                    bluetoothStream = "";
                    // A resend always falls back to the initial mode. Any get-conf, set-conf, SD
                    // or set-variable exchange in progress is abandoned, and commands left in
                    // commandStack stay queued.
                    if (bmsInitialCommunicationMode == COMMUNICATION_REALTIME_LEGACY) {
                        sendRtLegacyCommand();
                    } else if (bmsInitialCommunicationMode == COMMUNICATION_REALTIME || bmsInitialCommunicationMode == COMMUNICATION_HYBRIDE_RT_SD) {
                        bmsCommunicationMode = bmsInitialCommunicationMode;
                        bmsActualCommunicationMode = bmsCommunicationMode;
                        sendRtCommand();
                    }
                    connectTimeoutHandler.postDelayed(sendMessage, 1000);
                    bluetoothFailedPacketCounter++;
                } else {
                    connectTimeoutHandler.removeCallbacks(sendMessage);
                    bleService.disconnect();
                }
            }
        }
    };

    //-----------------------------------------
    // Runnable for aborting a connection
    //-----------------------------------------
    private Runnable abortConnection = new Runnable() {
        @Override
        public void run() {
            // The attempt is aborted only if it is still connecting, so a link that connected
            // meanwhile is left alone.
            if (bluetoothState == BluetoothState.CONNECTING) {
                bleService.disconnect();
                bluetoothState = BluetoothState.DISCONNECTED;
            }
        }
    };

    //-----------------------------------------
    // Runnable clearing the received stream on the thread that receives it
    //-----------------------------------------
    private Runnable resetStream = new Runnable() {
        @Override
        public void run() {
            bluetoothStream = "";
            bluetoothFailedPacketCounter = 0;
        }
    };

    //*********************************************************************************************
    // Custom class
    //*********************************************************************************************

    //----------------------------------------
    // Bluetooth states shared with bleService
    //----------------------------------------
    public enum BluetoothState {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        SCANNING,
        ENABLING,
        ENABLED,
        CONNECTING,
        CONNECTED,
        COMMUNICATING,
        DISCONNECTED,
        DISCONNECTING
    }

    //-----------------------
    // Ble service connection
    //-----------------------
    {
        bleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {

                MldpBluetoothService.LocalBinder bleServiceBinder = (MldpBluetoothService.LocalBinder) rawBinder;
                bleService = bleServiceBinder.getService();
                isBluetoothServiceConnected = true;
                bluetoothState = BluetoothState.STARTED;
                sendMessageToBroadcastReceiver(EXTRA_BLE_SERVICE_STARTED, context.getString(R.string.service_started));
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Any bleService call made after this point fails until the service is bound
                // again.
                bleService = null;
                isBluetoothServiceConnected = false;
                bluetoothState = BluetoothState.STOPPED;
            }
        };
    }

    //--------------------
    // Ble service receiver
    //--------------------

    private class BleServiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Notification about a scan result
            if ("com.microchip.mldpterminal3.ACTION_BLE_SCAN_RESULT".equals(action)) {
                LogUtils.logD(TAG, "Scan scan result received");
                final BleDevice newDevice = new BleDevice(intent.getStringExtra("BLE_SERVICE_DEVICE_ADDRESS")
                        , intent.getStringExtra("BLE_SERVICE_DEVICE_NAME"));
                LogUtils.logD(TAG, "" + newDevice.getName());
                // Every scan result is kept, including repeats of the same device, until the next
                // btConnect clears the list.
                btDevices.add(newDevice);

                // The value given to connect may be either the advertised name or the MAC address.
                // The first scan result matching either stops the scan and starts the connection.
                if (newDevice.getName() != null && newDevice.getName().equals(deviceName)) {
                    scanStopHandler.removeCallbacks(stopScan);
                    scanStop();
                    sendMessageToBroadcastReceiver(EXTRA_BLE_DEVICE_FOUND, context.getString(R.string.device_found));

                    connectWithAddress(newDevice);

                } else if (newDevice.getAddress() != null && newDevice.getAddress().equals(deviceName)) {
                    scanStopHandler.removeCallbacks(stopScan);
                    scanStop();
                    sendMessageToBroadcastReceiver(EXTRA_BLE_DEVICE_FOUND, context.getString(R.string.device_found));

                    connectWithAddress(newDevice);
                }

                //-------------------------------------------------
                // Notification about the connected state of the BLE
                // ------------------------------------------------
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_CONNECTED".equals(action)) {
                LogUtils.logD(TAG, "Received intent  ACTION_BLE_CONNECTED");
                // Stop connect timeout
                connectTimeoutHandler.removeCallbacks(abortConnection);

                sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTED, context.getString(R.string.bms_connected));
                bluetoothState = BluetoothState.CONNECTED;

                // The first command goes out 1 s after connecting, through the same resend
                // runnable. Its reply is what marks the link as COMMUNICATING.
                connectTimeoutHandler.postDelayed(sendMessage, 1000);

                sendMessageToBroadcastReceiver(EXTRA_BLE_ESTABLISHING_COMMUNICATION, context.getString(R.string.bms_establishing_communication));

                timerSdCard = System.currentTimeMillis();
                // Zero makes the first realtime snapshot of this connection upload immediately.
                timerRealtimeSnapshot = 0;

                LogUtils.logD(TAG, "SENDING FIRST MESSAGE IN 1000 MILLIS");

                //----------------------------------------------------
                // Notification about the disconnected state of the BLE
                // ----------------------------------------------------
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DISCONNECTED".equals(action)) {
                LogUtils.logD(TAG, "Received intent ACTION_BLE_DISCONNECTED");

                sendMessageToBroadcastReceiver(EXTRA_BLE_DISCONNECTED, context.getString(R.string.bms_disconnected));
                bluetoothState = BluetoothState.DISCONNECTED;

                // Clearing the counter and stream here lets a later connection start its resend
                // budget and parsing from zero.
                bluetoothFailedPacketCounter = 0;
                bluetoothStream = "";

                connectTimeoutHandler.removeCallbacks(sendMessage);
                connectTimeoutHandler.removeCallbacks(abortConnection);

                //-------------------------------------------------
                // Notification about the request to enable the BLE
                // ------------------------------------------------
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_REQ_ENABLE_BT".equals(action)) {
                LogUtils.logD(TAG, "Received intent ACTION_BLE_REQ_ENABLE_BT");
                bluetoothState = BluetoothState.ENABLING;
                // Notification about data received from the BLE
            } else if ("com.microchip.mldpterminal3.ACTION_BLE_DATA_RECEIVED".equals(action)) {

                LogUtils.logD(TAG, "Received intent ACTION_BLE_DATA_RECEIVED");

                bluetoothFailedPacketCounter = 0;
                connectTimeoutHandler.removeCallbacks(sendMessage);

                // Watchdog: every packet pushes the resend back to 2 s after the last data. If the
                // BMS goes silent, sendMessage takes over.
                connectTimeoutHandler.postDelayed(sendMessage, 2000);


                bluetoothStream += intent.getStringExtra("BLE_SERVICE_DATA");

                LogUtils.logD(TAG, bluetoothStream);

                // Listeners receive the whole stream accumulated so far, not only the new packet.
                sendMessageToBroadcastReceiver(EXTRA_BLE_CHUNK_RECEIVED, bluetoothStream);

                boolean endMessage = false;

                // The reply is parsed by the mode its command was sent in, not by
                // bmsCommunicationMode. Public methods may change bmsCommunicationMode while a
                // reply is still arriving, and that change only takes effect with the next
                // command.
                switch (bmsActualCommunicationMode) {
                    case COMMUNICATION_REALTIME_LEGACY:
                        endMessage = manageRealtimeLegacyCommunication();
                        break;
                    case COMMUNICATION_REALTIME:
                        endMessage = manageRealtimeCommunication();
                        break;
                    case COMMUNICATION_HYBRIDE_RT_SD:
                        endMessage = manageHybridCommunication();
                        break;
                    case COMMUNICATION_SD_CARD:
                        endMessage = manageSdCommunication();
                        break;
                    case COMMUNICATION_GET_CONF:
                        endMessage = manageGetConfCommunication();
                        break;
                    case COMMUNICATION_SET_CONF:
                        endMessage = manageSetConfCommunication();
                        break;
                    case COMMUNICATION_SET_VARIABLE:
                        endMessage = manageSetVariableCommunication();
                        break;
                }

                if (bluetoothStream.contains(RESPONSE_UNKNOWN_COMMAND)) {
                    // The counter is checked before it is incremented and is not reset by
                    // successful replies. The sixth unknown-command reply since the last fallback
                    // forces every mode to the legacy protocol, and after that the counter
                    // restarts at 1.
                    if (compatibilityCheckCounter > 4) {
                        bmsActualCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                        bmsCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                        bmsInitialCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                        compatibilityCheckCounter = 0;
                    }
                    // A BMS that rejects gvc is switched to the first SD protocol (sd) for the
                    // rest of this connection. btConnect sets version 2 again on the next connect.
                    if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK_V2)) {
                        sdCardProtocolVersion = 1;
                    }
                    compatibilityCheckCounter++;
                    // An unknown-command reply counts as complete, so the next command is still
                    // sent and the exchange does not stall.
                    endMessage = true;
                }

                if (endMessage) {
                    // The first complete reply is what marks the link as COMMUNICATING.
                    // DISCONNECTING is excluded so that a reply arriving during a disconnect does
                    // not put the state back to COMMUNICATING.
                    if (bluetoothState != BluetoothState.COMMUNICATING && bluetoothState != BluetoothState.DISCONNECTING) {
                        bluetoothState = BluetoothState.COMMUNICATING;
                        sendMessageToBroadcastReceiver(EXTRA_BLE_COMMUNICATING, context.getString(R.string.bms_communication_established));
                        timerSdCard = System.currentTimeMillis();
                    }
                    sendNextCommand();
                }

            }
        }
    }

    private void initConfMap() {
        String json = "";
        // json is always empty at this point, so the asset file is always read.
        if (TextUtils.isEmpty(json)) {
            try {
                InputStream is = context.getAssets().open("configurationMap.json");

                int size = is.available();

                byte[] buffer = new byte[size];

                is.read(buffer);

                is.close();

                json = new String(buffer, "UTF-8");


            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }


        List<ConfigurationVariable> confMap = new ArrayList<>();
        JSONArray confJson  = null;
        try {
            // If the asset cannot be read, json stays empty and parsing throws JSONException, so
            // confMap becomes an empty list.
            confJson = new JSONArray (json);
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ConfigurationVariable>>(){}.getType();
            // Gson parses the JSON again to build typed ConfigurationVariable objects.
            confMap = gson.fromJson(confJson.toString(), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.confMap = confMap;
    }
}
