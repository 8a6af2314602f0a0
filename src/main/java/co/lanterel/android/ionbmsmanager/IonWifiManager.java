/*
 * Drives a Wi-Fi link to a battery management unit. It joins the unit's access point, then
 * repeatedly opens a TCP socket to a fixed address and port, reads an 8-byte greeting, writes one
 * command, reads one reply and closes the socket. Public methods such as getConfigurationFile,
 * setConfigurationFile, startSdCardUploadingProcess and the update methods only change
 * bmsCommunicationMode or queue commands in commandStack, and the exchange loop picks these up on
 * its next round. Each reply is parsed byte by byte by a handler chosen from the mode in force
 * when the command was sent, and results are reported as local broadcasts. One shared instance is
 * used; init must run before connect or startService, and startService registers the receiver that
 * stopService unregisters.
 */
package co.lanterel.android.ionbmsmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class IonWifiManager {

    private static final String TAG = "IonWifiManager";
    /**
     * Created lazily by getInstance; fields such as context stay null until init is called on it.
     */
    private static IonWifiManager instance = null;
    /**
     * Used by the access-point wait in the connection thread, which gives up once the counter
     * reaches this value plus 95.
     */
    private static int CONNECTION_TIMEOUT_LIMIT = 5 ;
    /**
     * Each failed socket round (connect, header, command or reply) adds one, and a successful
     * round resets the count, so 20 failures in a row end the exchange loop.
     */
    private static int WIFI_SOCKET_TIMEOUT_LIMIT = 20 ; // Connection trials if connection is lost during communication.
    private static final long CONNECT_TIME = 1000L * 10L;


    // Wrappers

    private BmsDataReader reader;

    // Constants
    private static final int COMMUNICATION_REALTIME_LEGACY  = 0;
    /**
     * Mode values are shared by bmsCommunicationMode, bmsActualCommunicationMode and
     * bmsInitialCommunicationMode, and are switched on in sendNextCommand and manageData.
     */
    private static final int COMMUNICATION_REALTIME         = 1;
    private static final int COMMUNICATION_HYBRIDE_RT_SD    = 2;
    public static final int COMMUNICATION_SD_CARD           = 3;
    public static final int COMMUNICATION_GET_CONF          = 4;
    public static final int COMMUNICATION_SET_CONF          = 5;
    private static final int COMMUNICATION_SET_VARIABLE     = 6;

    /**
     * Each command string is written with a trailing "+" by the send methods; the bare form is
     * kept in lastSentCommand so the reply handlers can tell which request they are answering.
     */
    private static final String COMMAND_RT_LEGACY = "ä";
    private static final String COMMAND_RT_STATE = "rt";
    private static final String COMMAND_RT_FULL_STATE = "rtf";
    private final String COMMAND_GET_SD_CARD_CHUNCK = "sd";
    private final String COMMAND_GET_SD_CARD_SIZE = "sds";
    private final String COMMAND_GET_CONF = "getConf";
    private final String COMMAND_SET_PARAMETER = "sp";
    private final String COMMAND_WRITE_CONF = "sw";
    private final String COMMAND_SET_TIMESTAMP = "setTimestamp";
    private final String COMMAND_SET_INCREMENT_DISTANCE = "incDistance";
    private final String COMMAND_SET_GPS = "gpsCoord";
    /**
     * Compared against the first 8 bytes of every connection in readInputStreamHeader.
     */
    private final String WIFI_HEADER = "*HELLO*ÿ";

    private final String RESPONSE_NO_SD_DATA = "noSdData";
    /**
     * Replies of variable length are complete once they contain this marker; fixed-size SD chunks
     * are recognised by length instead.
     */
    private final String RESPONSE_END_MESSAGE = "ÿÖ";
    private final String RESPONSE_SET_TIMESTAMP_SUCCESS_MESSAGE = "tsOk";


    /**
     * Used as the socket read timeout in milliseconds, so a reply that stalls for 5 seconds raises
     * an IOException and counts as a failed round.
     */
    private final long SCAN_TIME = 5000L;
    /**
     * An SD chunk reply is accepted only when exactly this many characters have been received.
     */
    private final long DOWNLOAD_SDCARD_CHUNK_SIZE = 128L;
    private final long UPLOAD_SDCARD_CHUNK_SIZE = 200L;


    /**
     * Marks that the SD size has not been asked for yet, which makes sendNextCommand request the
     * size before any chunk.
     */
    private final int SD_CARD_SIZE_NOT_DEFINED = -1;

    // For broadcast receiver

    public static final String BROADCAST_RECEIVER_ION_BLE_FILTER = "co.lanterel.android.lib.BROADCAST_RECEIVER_ION_BLE_FILTER";
    /**
     * Every broadcast uses the single action BROADCAST_RECEIVER_ION_BLE_FILTER; receivers tell
     * events apart by which of these extra keys is present.
     */
    public static final String EXTRA_BLE_CONNECTING = "co.lanterel.android.lib.EXTRA_BLE_CONNECTING";
    public static final String EXTRA_BLE_COMMUNICATING = "co.lanterel.android.lib.EXTRA_BLE_COMMUNICATING";
    public static final String EXTRA_BLE_BATTERY_UPDATED = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_UPDATED";
    public static final String EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE";
    public static final String EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED = "co.lanterel.android.lib.EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED";
    public static final String EXTRA_BLE_SET_DATE_SUCCESS = "co.lanterel.android.lib.EXTRA_BLE_BMS_AUTH_SUCCESS";
    public static final String EXTRA_BLE_OPERATION_PROGRESS = "co.lanterel.android.lib.EXTRA_BLE_OPERATION_PROGRESS";
    public static final String EXTRA_BLE_SET_CONF_TERMINATED = "co.lanterel.android.lib.EXTRA_BLE_SET_CONF_TERMINATED";
    public static final String EXTRA_BLE_DEVICE_NOT_FOUND = "co.lanterel.android.lib.EXTRA_BLE_DEVICE_NOT_FOUND";
    public static final String EXTRA_BLE_DISCONNECTED = "co.lanterel.android.lib.EXTRA_BLE_DISCONNECTED";
    public static final String EXTRA_BLE_CONNECTION_FAILED = "co.lanterel.android.lib.EXTRA_BLE_CONNECTION_FAILED";
    public static final String EXTRA_BLE_GET_CONF_SUCCESS = "co.lanterel.android.lib.EXTRA_BLE_GET_CONF_SUCCESS";
    public static final String EXTRA_BLE_GET_CONF_FAILED = "co.lanterel.android.lib.EXTRA_BLE_GET_CONF_FAILED";
    public static final String EXTRA_WIFI_STATE_CHANGED = "co.lanterel.android.lib.EXTRA_WIFI_STATE_CHANGED";

    // CONSTRUCTOR
    private IonWifiManager() {

        // Built once and reused by every connect; its run method is the exchange loop, invoked
        // from the connection thread after the access point is joined.
        communicateWithBms = new Thread() {

            public void run() {

                // Cleared again after the loop ends; stopCurrentCommunication polls it to know
                // when the loop has exited.
                wifiTcpCommunicationRunning = true;

                // Counts consecutive failed connection trials; reset after each successful exchange.
                int connectionRetries = 0;

                // Ends when a stop is requested (by stopCurrentCommunication, or by
                // manageSetConfCommunication after the last configuration command) or after too
                // many consecutive failed rounds.
                while (stopCurrentCommunicationFlag == false && connectionRetries < WIFI_SOCKET_TIMEOUT_LIMIT) {

                    try {
                        InetSocketAddress socket_addr = new InetSocketAddress(BuildConfig.BMS_WIFI_ADDRESS, portNumber);
                        // A fresh socket per round: the unit sends its header on each new
                        // connection, and one command and one reply are exchanged before closing.
                        TCP_Socket = new Socket();
                        TCP_Socket.setSoTimeout((int) SCAN_TIME);
                        // The connect timeout is 400 ms, separate from the 5-second read timeout
                        // set just above.
                        TCP_Socket.connect(socket_addr, 400);

                        // Order matters: the header read can move wifiState to COMMUNICATING, and
                        // sendNextCommand writes nothing unless that state is set.
                        readInputStreamHeader();
                        sendNextCommand();

                        manageData();
                        TCP_Socket.close();
                        connectionRetries = 0;


                    } catch (IOException | RuntimeException e) {
                        connectionRetries++;
                        e.printStackTrace();
                        try {
                            // TCP_Socket is assigned before any call that can throw in the try
                            // block, so it is not null here once the loop body has run.
                            TCP_Socket.close();
                        } catch (IOException closeFailed) {
                            closeFailed.printStackTrace();
                        }
                    }
                }

                if (TCP_Socket != null && !TCP_Socket.isClosed()) {

                    try {
                        TCP_Socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
                // Cleared before disconnect so a caller waiting in stopCurrentCommunication is
                // released even if the disconnect work takes time.
                wifiTcpCommunicationRunning = false;

                // Every exit from the loop, whether stopped or out of retries, leaves the access
                // point and broadcasts EXTRA_BLE_DISCONNECTED.
                disconnect();
            }
        };
    }

    /**
     * Not synchronized; the first call creates the instance, and later calls return that same
     * object.
     */
    public static IonWifiManager getInstance() {

        if (instance == null) {
            instance = new IonWifiManager();
        }
        return instance;
    }

    //------------------------------------------------------------------------------- INIT MANAGER


    public void init(Context c) {
        // Keeps the application context so broadcasts and system services do not hold on to the
        // caller's activity.
        context = c.getApplicationContext();
        connectedBattery = new Battery();
        reader = new BmsDataReader(c);
        // Reads the configuration map asset as UTF-8 into a list of ConfigurationVariable; if the
        // asset cannot be opened, confMap stays null and later configuration decoding receives
        // null.
        try (InputStreamReader confMapReader = new InputStreamReader(c.getAssets().open("configurationMap.json"), "UTF-8")) {
            confMap = new Gson().fromJson(confMapReader, new TypeToken<List<ConfigurationVariable>>(){}.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startService() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The receiver updates WifiNetworkChangeReceiver.connectedWifiName, which the connection
        // thread polls; stopService unregisters it, so the two calls must be paired.
        context.registerReceiver(receiverWifi, intentFilter);
        stopCurrentCommunicationFlag = false;
        runConnectionThread = true;
    }

    public void stopService() {

        // Blocks until the exchange loop has finished its current round and exited, and only then
        // marks the service as stopped.
        stopCurrentCommunication();
        runConnectionThread = false;
        wifiState = WifiState.DISCONNECTED;
        communicateWithBms.interrupt();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on startService having run first.
        context.unregisterReceiver(receiverWifi);
        disconnectCurrentWifi();

        // Sent as a raw key string rather than through one of the declared extra constants.
        sendMessageToBroadcastReceiver("co.lanterel.android.lib.EXTRA_BLE_SERVICE_STOPPED", "");

    }
    //------------------------------------------------------------------------------- ATTRIBUTES

    private Context context;
    private Socket TCP_Socket;
    public Battery connectedBattery;

    private List<ConfigurationVariable> confMap;

    // WIFI ATTRIBUTES
    public int getBmsCommunicationMode() {
        // Returns the requested mode, which can differ from the mode of the exchange in progress
        // (bmsActualCommunicationMode).
        return bmsCommunicationMode;
    }

    private String wifiAccessPoint;
    private String wifiPassword;

    private IonBluetoothLeManager.BluetoothState bluetoothState = IonBluetoothLeManager.BluetoothState.STARTING;


    /**
     * Volatile because it is set from caller threads and read by the connection thread between its
     * sleeps; clearing it cuts the wait loops short.
     */
    private volatile boolean runConnectionThread = false;
    /**
     * Not reset when connect starts, so a later wait starts from the value left behind, which is
     * CONNECTION_TIMEOUT_LIMIT after a timeout.
     */
    private int connectionTimeoutCounter;
    private volatile boolean stopCurrentCommunicationFlag = false;

    public IonBluetoothLeManager.BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    private volatile boolean wifiTcpCommunicationRunning = false;
    private Thread communicateWithBms;

    // COMMUNICATION ATTRIBUTES
    private int bmsInitialCommunicationMode = COMMUNICATION_REALTIME_LEGACY; // Defines the default bluetooth cominication mode that intervene if no communication mode is selected by sending a communication mode command.
    private int bmsCommunicationMode = COMMUNICATION_REALTIME_LEGACY; // Defines communication mode expected by the packet reader.
    /**
     * Copied from bmsCommunicationMode each time a command is sent, so the reply is parsed in the
     * mode the command was sent in, even if a caller changes the requested mode mid-exchange.
     */
    private int bmsActualCommunicationMode = COMMUNICATION_REALTIME_LEGACY; // Defines the communication mode used in the last order
    /**
     * Needed by the hybrid and SD handlers, which send and parse differently after a size request,
     * a chunk request or a realtime request.
     */
    private String lastSentCommand = "";

    /**
     * Rebuilt from the input buffer after every received byte, so it always holds the whole reply
     * so far.
     */
    private String receivedStream = "";

    /**
     * Grows by one 128-character chunk per accepted SD reply and is cleared only in connect.
     */
    private String sdCardData = "";
    private int sdCardDataSent = 0; // used to determine SD_card progression
    private int sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
    private int bmsFilePointerIncrement = 0; // startValue for SD card pacquet download
    private Boolean isUploadingSdCardData = false;

    // DATA TRANSFER COMMANDS

    private List<String> commandStack = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Total queued for the current configuration write, used to turn the remaining stack size into
     * a progress count.
     */
    private int commandsToSendSize = 0;
    private int portNumber = 2000;
    /**
     * manageData fills at most the first 3988 bytes of this buffer in one reply.
     */
    private byte[] InputBuffer = new byte[4000]; // Input buffer


    // WIFI RECEIVER
    WifiNetworkChangeReceiver receiverWifi = new WifiNetworkChangeReceiver();

    /**
     * Connects to given wifi network.
     *
     * @param wifiAccessPoint Wifi ACCESS POINT NAME.
     * @param wifiPassword    Wifi access point password.
     */
    public void connect(String wifiAccessPoint, String wifiPassword) {

        // Credentials are kept for the connection thread, and the realtime mode is made the
        // default that finished operations fall back to.
        this.wifiAccessPoint = wifiAccessPoint;
        this.wifiPassword = wifiPassword;
        // These three modes are overwritten before the state check below, so they change even when
        // the request is rejected.
        bmsInitialCommunicationMode = COMMUNICATION_REALTIME;
        bmsCommunicationMode = COMMUNICATION_REALTIME;
        bmsActualCommunicationMode = COMMUNICATION_REALTIME;


        // A new connection starts only from STARTING, DISCONNECTED, DISCONNECTING or ENABLING; in
        // COMMUNICATING no message is sent at all.
        if (wifiState != WifiState.CONNECTED && wifiState != WifiState.CONNECTING && wifiState != WifiState.COMMUNICATING) {

            // Clears battery data and all SD download state so nothing from a previous unit
            // carries over.
            connectedBattery.resetBat();
            connectedBattery.setAccessPointName(wifiAccessPoint);
            sdCardData = "";
            sdCardDataSent = 0;
            sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
            isUploadingSdCardData = false;
            bmsFilePointerIncrement = 0;
            stopCurrentCommunicationFlag = false;
            runConnectionThread = true;
            wifiState = WifiState.CONNECTING;


            // Runs the whole connect-then-communicate sequence off the caller's thread; the
            // exchange loop also runs on this thread because communicateWithBms.run is invoked
            // directly.
            Thread connectionThread = new Thread() {
                @Override
                public void run() {


                    try {

                        // --- CHECK FOR WIFI COnnection
                        if (runConnectionThread)
                            Thread.sleep(1000);

                        boolean notConnected = false;
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        LogUtils.logD("CONNECTION_THREAD","CONNECT TO AP");

                        if (wm.isWifiEnabled()) {

                            sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTING,"Connecting to device");
                            // If the receiver already reports this access point, the network is
                            // not reconfigured; otherwise it is added and joined by connectToWifi.
                            if (WifiNetworkChangeReceiver.connectedWifiName.equals(wifiAccessPoint)) {
                                LogUtils.logD("CONNECTION_THREAD","CONNECTED");

                            } else {
                                LogUtils.logD("CONNECTION_THREAD","RETRY");
                                connectToWifi(wifiAccessPoint, IonWifiManager.this.wifiPassword,confMap);
                            }

                            if (runConnectionThread)
                                Thread.sleep(1000);

                            // Polls every 100 ms until the receiver reports the requested access
                            // point or runConnectionThread is cleared by disconnect or
                            // stopService.
                            while (!WifiNetworkChangeReceiver.connectedWifiName.equals(wifiAccessPoint) && runConnectionThread) {
                                LogUtils.logD("CONNECTION_THREAD","CONNECTING?");
                                if (runConnectionThread == false) {
                                    break;
                                }
                                Thread.sleep(100);

                                connectionTimeoutCounter++;
                                // With the counter starting at 0 this allows 100 polls, about 10
                                // seconds; the counter is then set to CONNECTION_TIMEOUT_LIMIT, so
                                // a later wait allows only 95 polls.
                                if (connectionTimeoutCounter >= CONNECTION_TIMEOUT_LIMIT + 95) {
                                    connectionTimeoutCounter = CONNECTION_TIMEOUT_LIMIT;
                                    notConnected = true;
                                    LogUtils.logD(TAG,"NO WIFI FOUND");
                                    sendMessageToBroadcastReceiver(EXTRA_BLE_DEVICE_NOT_FOUND, "No wifi found matching " + wifiAccessPoint);
                                    wifiState = WifiState.DISCONNECTED;
                                    break;
                                }

                            }


                            // Skipped both on timeout and when a stop was requested during the
                            // wait, so no socket is opened in those cases.
                            if (!notConnected && runConnectionThread) {

                                // Get MacAdress
                                connectedBattery.setMacAddress(wm.getConnectionInfo().getBSSID());

                                if (runConnectionThread)
                                    Thread.sleep(1000);

                                if (runConnectionThread)
                                    Thread.sleep(500);


                                // Blocks this thread until the exchange loop ends, after which
                                // disconnect has already been called.
                                communicateWithBms.run();
                            }

                        } else {
                            if (runConnectionThread)
                                Thread.sleep(1000);

                            // When Wi-Fi is off it is only switched on here; wifiState ends as
                            // DISCONNECTED without any join attempt, so connect must be called
                            // again.
                            wm.setWifiEnabled(true);

                            // The sleep inside depends on runConnectionThread, so if it is cleared
                            // while Wi-Fi stays off this loop spins without pausing.
                            while (!wm.isWifiEnabled()) {
                                if (runConnectionThread)
                                    Thread.sleep(1000);
                            }
                            wifiState = WifiState.DISCONNECTED;
                        }
                    } catch (Exception e) {
                        // Interrupted sleeps and runtime errors from the Wi-Fi service end the
                        // attempt with wifiState set to DISCONNECTED but send no disconnect
                        // broadcast.
                        e.printStackTrace();
                        wifiState = WifiState.DISCONNECTED;
                    }
                }


            };
            connectionThread.start();


        } else {
            if (wifiState == WifiState.CONNECTED) {
                sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTION_FAILED, "Cannot connect : already connected to a device.");
            }else if (wifiState == WifiState.CONNECTING) {
                sendMessageToBroadcastReceiver(EXTRA_BLE_CONNECTION_FAILED, "Cannot connect : already connecting to a device.");
            }
        }
    }

    public void disconnect() {

        // DISCONNECTING is visible only while the Wi-Fi network is being dropped;
        // readInputStreamHeader does not move the state to COMMUNICATING while it is set.
        wifiState = WifiState.DISCONNECTING;
        disconnectCurrentWifi();
        wifiState = WifiState.DISCONNECTED;
        sendMessageToBroadcastReceiver(EXTRA_BLE_DISCONNECTED, "");
        // Stops any connection thread still in its sleeps or access-point wait.
        runConnectionThread = false;
    }

    public void stopCurrentCommunication() {
        // The loop checks this flag only between rounds, so a round in progress is finished first.
        stopCurrentCommunicationFlag = true;
        // Wait as long as disconnection has not been completed to avoid loop errors
        while (wifiTcpCommunicationRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Send communication order to BMS to get all configuration files.
     */
    public void getConfigurationFile() {
        // Only switches the mode; the getConf request goes out on the next round, and
        // manageGetConfCommunication restores the default mode once the full reply is in.
        bmsCommunicationMode = COMMUNICATION_GET_CONF;
    }

    /**
     * Send order to set all the provided configuration variables.
     * @param configurationValues
     */
    public void setConfigurationFile(List<ConfigurationValue> configurationValues) {
        bmsCommunicationMode = COMMUNICATION_SET_CONF;
        // Replaces anything queued before, so a write always starts from the first parameter.
        commandStack.clear();

        for (int i = 0; i < configurationValues.size(); i++) {
            // Each value becomes one command; for example conf id 12 with value 300 gives
            // "|12|300|sp+".
            String currentString = "|" + configurationValues.get(i).getConfigurationVariable().getConfId() + "|" + configurationValues.get(i).getValue() + "|" + COMMAND_SET_PARAMETER+"+";
            commandStack.add(currentString);
        }

        // The write command is queued last, so the unit receives every parameter before being told
        // to store them.
        commandStack.add(COMMAND_WRITE_CONF+"+");
        commandsToSendSize = commandStack.size();
    }

    /**
     * Starts async sdCard data uploading.
     */
    public void startSdCardUploadingProcess() {
        // Resetting the size makes the next SD round ask for the size first, then download chunks.
        sdCardDataSent = 0;
        sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
        bmsCommunicationMode = COMMUNICATION_SD_CARD;
    }

    /**
     * Set new latitude and longitude coordinates on battery. Increment distance travelled by the given step.
     * @param location coordinates of the BMS.
     * @param stepKm added distance to battery.
     */
    public void updateBatteryLocationData(Location location, int stepKm){
        // Latitude and longitude are narrowed to float and each sent as 4 raw bytes, so the GPS
        // command is the command name followed by 8 binary characters.
        String latitude = floatToBmsFormatedString((float)location.getLatitude());
        String longitude = floatToBmsFormatedString((float)location.getLongitude());
        String distance =  intToBmsFormatedString(stepKm);

        // Queued without clearing the stack, so these commands follow any still pending; each
        // round sends one, and the default mode returns once the stack is empty.
        commandStack.add(COMMAND_SET_GPS+latitude+longitude+"+");
        commandStack.add(COMMAND_SET_INCREMENT_DISTANCE+distance+"+");

        bmsCommunicationMode = COMMUNICATION_SET_VARIABLE;

    }

    /**
     * Set new date and time on BMS.
     * @param date the current date of the device running the code.
     */
    public void updateBatteryTimestamp(Date date){
        // The date is packed into 4 raw bytes by dateToBmsFormatedString;
        // manageSetVariableCommunication broadcasts EXTRA_BLE_SET_DATE_SUCCESS when a finished
        // reply contains the command name.
        String newDate  = dateToBmsFormatedString(date);
        commandStack.add(COMMAND_SET_TIMESTAMP+newDate+"+");
        bmsCommunicationMode = COMMUNICATION_SET_VARIABLE;

    }

    //------------------------------------------- WIFI COMMUNICATION SYSTEM


    private void readInputStreamHeader() throws IOException {

        int i = 0;
        byte[] dataBuffer = new byte[8];
        // Reads exactly 8 bytes one at a time; an end of stream before that raises EOFException,
        // which the exchange loop counts as a failed round.
        while (i < 8) {
            int headerByte = TCP_Socket.getInputStream().read();
            if (headerByte == -1) {
                throw new EOFException("BMS closed the connection");
            }
            dataBuffer[i] = (byte) headerByte;
            i++;
        }

        // ISO-8859-1 maps each byte to one character, so the 8 bytes compare one-to-one with the
        // 8-character WIFI_HEADER.
        String header = new String(dataBuffer, StandardCharsets.ISO_8859_1);

        // A header that does not match is not treated as an error: the state is left as it is, and
        // sendNextCommand then sends nothing unless the state is already COMMUNICATING.
        if (header.equals(WIFI_HEADER)){
            // Only the first matching header after connecting changes the state and broadcasts
            // EXTRA_BLE_COMMUNICATING; later rounds leave both alone.
            if(wifiState != WifiState.COMMUNICATING && wifiState != WifiState.DISCONNECTING){
                wifiState = WifiState.COMMUNICATING;
                sendMessageToBroadcastReceiver(EXTRA_BLE_COMMUNICATING,"");
            }
        }

    }

    /**
     * Manages data settings from different kind of read request.
     * @throws IOException
     */
    private void manageData() throws IOException {
        int i = 0;
        receivedStream = "";
        boolean packetEnded = false;

        // Reads at most 3988 bytes; a reply that has not ended by then just ends the round, and
        // the next round sends a new command.
        while (i < 3988 ) {
            // Each read waits up to the 5-second socket timeout; a timeout throws and the round
            // counts as failed.
            int dataByte = TCP_Socket.getInputStream().read();
            if (dataByte == -1) {
                throw new EOFException("BMS closed the connection");
            }
            InputBuffer[i] = (byte) dataByte;
            i++;

            // Activate stream reception
            // Stream ends with end bit.

            byte[] realPacket = Arrays.copyOfRange(InputBuffer, 0, i); // Will be ede with the current full received packet
            receivedStream = new String(realPacket, StandardCharsets.ISO_8859_1);


            // Chosen from the mode of the command just sent, not the requested mode; a mode value
            // with no case leaves packetEnded false, so reading continues until the byte limit.
            switch (bmsActualCommunicationMode) {
                case COMMUNICATION_REALTIME_LEGACY:
                    packetEnded = manageRealtimeLegacyCommunication();
                    break;
                case COMMUNICATION_REALTIME:
                    packetEnded = manageRealtimeCommunication();
                    break;
                case COMMUNICATION_HYBRIDE_RT_SD:
                    packetEnded = manageHybridCommunication();
                    break;
                case COMMUNICATION_SD_CARD:
                    packetEnded = manageSdCommunication();
                    break;
                case COMMUNICATION_GET_CONF:
                    packetEnded = manageGetConfCommunication();
                    break;
                case COMMUNICATION_SET_CONF:
                    packetEnded = manageSetConfCommunication();
                    break;

                case COMMUNICATION_SET_VARIABLE :
                    packetEnded = manageSetVariableCommunication();
                    break;
            }

            // Checked on every byte, independent of the handler; such a reply always ends the
            // round.
            if(receivedStream.contains("unknown command"+"ÿ")){

                // Checked before incrementing, so with the counter starting at 0 the fifth such
                // reply switches every mode to realtime legacy and restarts the count at 1.
                if(compatibilityCheckCounter > 3){
                    bmsActualCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                    bmsCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                    bmsInitialCommunicationMode = COMMUNICATION_REALTIME_LEGACY;
                    compatibilityCheckCounter = 0;
                }
                compatibilityCheckCounter++;
                packetEnded = true;
            }

            if (packetEnded) {
                // Any value above 3988 ends the loop.
                i = 4000;
            }
        }
    }

    private void writeWifi(String cmd) {
        try {
            LogUtils.logI(TAG,"Message ended : "+ cmd);
            // ISO-8859-1 turns each character back into a single byte, so the raw binary fields
            // built by the formatting helpers are sent unchanged.
            byte[] sendBuffer = cmd.getBytes(StandardCharsets.ISO_8859_1);
            TCP_Socket.getOutputStream().write(sendBuffer);
        } catch (IOException e) {
            // Write errors are only printed; the reply read that follows then fails or times out,
            // and that is what the exchange loop counts as a failure.
            e.printStackTrace();
        }
    }

    private void sendNextCommand() {
        // Cleared here as well as at the start of manageData so a stale reply is never matched
        // against the new command.
        receivedStream = "";
        // Nothing is sent while the state is not COMMUNICATING, and bmsActualCommunicationMode is
        // not updated either.
        if(wifiState == WifiState.COMMUNICATING){
            LogUtils.logI(TAG,"Message ended : SEND NEW WIFI MESSAGE");
            if (bmsCommunicationMode == COMMUNICATION_REALTIME_LEGACY) {
                sendRtLegacyCommand();
            } else if (bmsCommunicationMode == COMMUNICATION_REALTIME) { // RT request
                sendRtCommand();
            } else if(bmsCommunicationMode == COMMUNICATION_GET_CONF) {
                sendGetConfFileCommand();
            } else if(bmsCommunicationMode == COMMUNICATION_SET_CONF || bmsCommunicationMode == COMMUNICATION_SET_VARIABLE) {
                sendNextCommandFromStack();
            } else if (bmsCommunicationMode == COMMUNICATION_HYBRIDE_RT_SD) {
                // Alternates requests: after a chunk request, or before anything was sent,
                // realtime is requested; after realtime, a chunk. Any other last command sends
                // nothing this round.
                if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK) || lastSentCommand.equals("")) {
                    sendRtCommand();
                } else if (lastSentCommand.equals(COMMAND_RT_STATE)) {
                    sendSdCommand();
                }
            } else if (bmsCommunicationMode == COMMUNICATION_SD_CARD) {
                // The size is asked once per download; chunks follow until the unit answers with
                // RESPONSE_NO_SD_DATA.
                if (sdCardSize == SD_CARD_SIZE_NOT_DEFINED) {
                    sendSdCardSizeCommand();
                } else {
                    sendSdCommand();
                }
            }



            // Fixes the parsing mode for the reply to the command just written.
            bmsActualCommunicationMode = bmsCommunicationMode;
        }
    }

    /**
     * Manages the realtime legacy communication read request.
     */
    private boolean manageRealtimeLegacyCommunication(){



        // Legacy replies are handed whole to the reader once the end marker appears; the reply
        // still contains the marker at that point.
        if(receivedStream.contains(RESPONSE_END_MESSAGE)) {
            reader.updateBatteryValues(connectedBattery, receivedStream,0);
            sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");
            return true;
        }
        return false;
    }

    /**
     * Manages the realtime communication read request.
     */
    private boolean manageRealtimeCommunication(){
        // Realtime replies are parsed with the SD record parser, and the reply is finished as soon
        // as at least one record can be decoded; only the first record updates the battery.
        List<BmsRecord> records = reader.treatSdCardData(receivedStream);

        if(records.isEmpty() == false){
            reader.updateBatteryValues(connectedBattery, records.get(0));
            sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");
            return true;
        }
        return false;
    }

    /**
     * Manages the SDcard communication read requests.
     */
    private boolean manageSdCommunication(){

        // The size reply is the decimal size followed by the end marker; text that is not a number
        // throws NumberFormatException, which ends the round as a failure.
        if (lastSentCommand.equals(COMMAND_GET_SD_CARD_SIZE)) {
            if (receivedStream.contains(RESPONSE_END_MESSAGE)) {
                sdCardSize = Integer.parseInt(receivedStream.replace(RESPONSE_END_MESSAGE, ""));
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_GET_SD_CARD_SIZE, sdCardSize);
                // Progress starts at 0 once the size is known.
                sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, 0);
                return true;
            }
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK)) {
            // A chunk is complete when exactly 128 characters have arrived, since this check runs
            // after every byte; the reply is appended as is.
            if (receivedStream.length() == DOWNLOAD_SDCARD_CHUNK_SIZE) {
                sdCardData += receivedStream;
                return true;
            } else if (receivedStream.equals(RESPONSE_NO_SD_DATA)) {
                sdCardSize = SD_CARD_SIZE_NOT_DEFINED;
                sdCardDataSent = 0;
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_GET_SD_CARD_TERMINATED, "");
                // Ends the download by restoring the default mode for both the next command and
                // the next reply; sdCardSize is reset so a new download asks for the size again.
                bmsActualCommunicationMode = bmsCommunicationMode = bmsInitialCommunicationMode;
                return true;
            }
        }
        return false;

    }

    /**
     * Manages the hybridCommand communication to get realtime data.
     */
    private boolean manageHybridCommunication(){
        //  RT DATA RECEPTION
        if (lastSentCommand.equals(COMMAND_RT_STATE)) {
            // Same parsing as manageRealtimeCommunication, used for the realtime half of the
            // hybrid alternation.
            List<BmsRecord> records = reader.treatSdCardData(receivedStream);
            if (records.isEmpty() == false) {
                reader.updateBatteryValues(connectedBattery, records.get(0));
                sendMessageToBroadcastReceiver(EXTRA_BLE_BATTERY_UPDATED, "");
                return true;
            }
        } else if (lastSentCommand.equals(COMMAND_GET_SD_CARD_CHUNCK)) {
            if (receivedStream.length() == DOWNLOAD_SDCARD_CHUNK_SIZE) {
                sdCardData += receivedStream;
                LogUtils.logD(TAG,sdCardData);
                return true;
            } else if (receivedStream.equals(RESPONSE_NO_SD_DATA)) {
                // In hybrid mode running out of SD data ends the round without leaving the mode,
                // so realtime and chunk requests keep alternating.
                return true;
            }
        }

        return false;
    }

    /**
     * Manages the getConfiguration File read request.
     */
    private boolean manageGetConfCommunication(){
        // Sent on every received byte, with the reply length so far as progress.
        sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, receivedStream.length());
        if(receivedStream.contains(RESPONSE_END_MESSAGE)) {
            // The default mode is restored before decoding, so a failed decode still ends the
            // configuration read.
            bmsActualCommunicationMode = bmsCommunicationMode = bmsInitialCommunicationMode;
            String rawReceivedValues =  receivedStream.replace(RESPONSE_END_MESSAGE, "");
            // The end marker is stripped and the raw text is decoded against the configuration map
            // loaded in init.
            ArrayList<ConfigurationValue> confValues = reader.convertBmsRawConfiguration(confMap,rawReceivedValues);
            if (confValues.size() > 0) {
                sendMessageToBroadcastReceiver(EXTRA_BLE_GET_CONF_SUCCESS, confValues);
            }else{
                // An empty decode result is reported as a failure with a localized message instead
                // of an empty list.
                sendMessageToBroadcastReceiver(EXTRA_BLE_GET_CONF_FAILED,context.getString(R.string.get_conf_failed));
            }

            return true;
        }
        return false;
    }

    /**
     * Manages the setConfFile confirmation read request.
     */
    private boolean manageSetConfCommunication(){

        // Each acknowledged command ends the round; the next round sends the next queued command.
        if(receivedStream.contains(RESPONSE_END_MESSAGE)) {

            // The write command is queued last, so an empty stack at an acknowledgement means the
            // whole configuration was sent.
            if(commandStack.isEmpty()){
                bmsActualCommunicationMode = bmsCommunicationMode = bmsInitialCommunicationMode;
                sendMessageToBroadcastReceiver(EXTRA_BLE_SET_CONF_TERMINATED, "");
                // Set directly instead of calling stopCurrentCommunication, which would wait for
                // this same loop to finish; the loop then exits and disconnect runs.
                stopCurrentCommunicationFlag = true;
            }else {
                // With three parameters plus the write command, four are queued; after the first
                // acknowledgement three remain, so the progress sent is 1.
                sendMessageToBroadcastReceiver(EXTRA_BLE_OPERATION_PROGRESS, commandsToSendSize-commandStack.size());
            }

            return true;
        }
        return false;
    }

    /**
     * Manages the setBmsVariables requests read received.
     */
    private boolean manageSetVariableCommunication(){

        if(receivedStream.contains(RESPONSE_END_MESSAGE)) {

            // Relies on the acknowledgement echoing the command name.
            if(receivedStream.contains(COMMAND_SET_TIMESTAMP))
                sendMessageToBroadcastReceiver(EXTRA_BLE_SET_DATE_SUCCESS, "");

            // Unlike a configuration write, finishing the queue only restores the default mode;
            // the connection stays open.
            if(commandStack.isEmpty()){
                bmsActualCommunicationMode = bmsCommunicationMode = bmsInitialCommunicationMode;
            }
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------- BMS COMMAND EXECUTION

    /**
     * Sends realtime request.
     */
    private void sendRtCommand() {
        writeWifi(COMMAND_RT_STATE + "+");
        lastSentCommand = COMMAND_RT_STATE;
    }

    /**
     * Sends request for SDCard SIZE.
     */
    private void sendSdCardSizeCommand(){

        writeWifi(COMMAND_GET_SD_CARD_SIZE+"+");
        lastSentCommand = COMMAND_GET_SD_CARD_SIZE;
    }

    /**
     * Sends a request for sdCardData chunck.
     */
    private void sendSdCommand(){
        // The pointer increment is appended as decimal text, so with 0 the command is "sd0+"; it
        // is reset to 0 after each request.
        writeWifi(COMMAND_GET_SD_CARD_CHUNCK+ (bmsFilePointerIncrement)+"+");
        bmsFilePointerIncrement =0;
        lastSentCommand = COMMAND_GET_SD_CARD_CHUNCK;
    }

    /**
     * Sends realtime legacy request.
     */
    private void sendRtLegacyCommand(){
        writeWifi(COMMAND_RT_LEGACY+"+");
        lastSentCommand = COMMAND_RT_LEGACY;
    }

    /**
     * Sends configuration file request.
     */
    private void sendGetConfFileCommand(){
        writeWifi(COMMAND_GET_CONF+"+");
        lastSentCommand = COMMAND_GET_CONF;
    }

    /**
     * Send the next stored command from commandStack.
     */
    public void sendNextCommandFromStack() {

        // Takes the head of the queue, so commands go out in the order they were added; when empty
        // nothing is written and the reply read just waits.
        if(commandStack.isEmpty() == false)
            writeWifi(commandStack.remove(0));

    }


    // DIFFERENT METHODS USED TO SEND MESSAGES TO BROADCAST RECEIVER //

    /**
     * Send specified String extra to broadcastReceiver.
     *
     * @param extra name of the extra to transmit.
     * @param message value of the extra to transmit.
     */
    public void sendMessageToBroadcastReceiver(String extra, String message) {

        // Local broadcasts stay inside the app; the extra key names the event and its value
        // carries the data.
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send specified int extra to broadcastReceiver.
     *
     * @param extra name of the extra to transmit.
     * @param message value of the extra to transmit.
     */
    public void sendMessageToBroadcastReceiver(String extra, int message) {

        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        intent.putExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Send specified Arraylist of configuration values extra to broadcastReceiver.
     *
     * @param extra name of the extra to transmit.
     * @param message value of the extra to transmit.
     */
    private void sendMessageToBroadcastReceiver(String extra, ArrayList<ConfigurationValue> message) {

        Intent intent = new Intent(BROADCAST_RECEIVER_ION_BLE_FILTER);
        // Requires ConfigurationValue to be Parcelable, as putParcelableArrayListExtra accepts
        // only Parcelable elements.
        intent.putParcelableArrayListExtra(extra, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //_------------------------//
    private String floatToBmsFormatedString(float value){

        // ByteBuffer writes big-endian, so the float's bytes go out most significant first;
        // ISO-8859-1 keeps one character per byte for writeWifi.
        byte[] bytes = ByteBuffer.allocate(4).putFloat(value).array();
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private String intToBmsFormatedString(int value){
        // Same big-endian packing for an int; for example 5 gives bytes 00 00 00 05, four
        // characters.
        byte[] bytes = ByteBuffer.allocate(4).putInt(value).array();
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Converts a java date to a bms formated date command.
     */
    private String dateToBmsFormatedString(Date date) {


        // Fields are taken in UTC, so the packed value does not depend on the device's time zone.
        Calendar myCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        myCalendar.setTime(date);

        int timeInEpoch = 0;
        // Packs the fields into one int: year minus 2011 from bit 26, month 1 to 12 from bit 22,
        // day from bit 17, hour from bit 12, minute from bit 6 and second in the low 6 bits.
        timeInEpoch |= ((myCalendar.get(Calendar.YEAR) - 2011)<<26);
        // Calendar months start at 0, hence the added 1. For year offset 9, month 3, day 15,
        // 10:30:45, the result is 603979776 + 12582912 + 1966080 + 40960 + 1920 + 45 = 618571693.
        timeInEpoch |= ((myCalendar.get(Calendar.MONTH)+1)<<22);
        timeInEpoch |= (myCalendar.get(Calendar.DATE)<<17);
        timeInEpoch |= (myCalendar.get(Calendar.HOUR_OF_DAY)<<12);
        timeInEpoch |= (myCalendar.get(Calendar.MINUTE)<<6);
        timeInEpoch |= (myCalendar.get(Calendar.SECOND)<<0);

        // Sent as 4 big-endian bytes, in the same way as the other numeric fields.
        byte[] bytes = ByteBuffer.allocate(4).putInt(timeInEpoch).array();
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Written from the caller's thread and from the connection thread without synchronization; it
     * gates connect and sendNextCommand.
     */
    private WifiState wifiState = WifiState.STARTING;
    public enum WifiState{
        STARTING , ENABLING, CONNECTING, CONNECTED, COMMUNICATING, DISCONNECTED, DISCONNECTING
    }

    public enum BluetoothState{
        STARTING , ENABLING, CONNECTING, CONNECTED, COMMUNICATING, DISCONNECTED, DISCONNECTING
    }

    /**
     * Counts unknown-command replies across rounds; it is reset only when the fallback to legacy
     * mode fires.
     */
    private int compatibilityCheckCounter = 0;

    private void connectToWifi(String ssidToConnect, String password, final List<ConfigurationVariable> confMap) throws InterruptedException {
        this.confMap = confMap;

        WifiConfiguration wifiConfig = new WifiConfiguration();

        // WifiConfiguration expects the SSID and WPA key wrapped in double quotes for plain text
        // values.
        wifiConfig.SSID = String.format("\"%s\"", ssidToConnect);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);

        // An existing saved network with the same SSID is removed first, so the stored entry
        // always has the password given now.
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration  wifiNet : configs) {
            if (wifiNet.SSID != null && wifiNet.SSID.equals("\"" + ssidToConnect + "\"")) {
                wifiManager.removeNetwork(wifiNet.networkId);
                break;
            }
        }

        // addNetwork returns -1 when the network cannot be added; that value is passed to
        // enableNetwork unchecked.
        int netId = wifiManager.addNetwork(wifiConfig);
        // Passing true disables other saved networks so the device prefers this one; reconnect
        // then starts the join.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();

    }

    private boolean disconnectCurrentWifi() {

        WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


        // The SSID to forget is read from the default preferences under "wifi_ssid"; when it is
        // missing, "nothing" is used instead.
        String SSID = PreferenceManager.getDefaultSharedPreferences(context).getString("wifi_ssid", "nothing");

        WifiInfo wifiInfo = wfManager.getConnectionInfo();
        // The current network is dropped before the null check, so a disconnect happens even when
        // no connection info is available.
        wfManager.disconnect();

        if (wifiInfo == null) {
            return false;
        }

        int netId = wifiInfo.getNetworkId();

        // getSSID usually returns the name in quotes, so contains is used rather than equals; only
        // a matching network is removed from the saved list.
        if (wifiInfo.getSSID().contains(SSID)) {
            wfManager.removeNetwork(netId);
        }


        // Returns false only when no connection info was available; whether a network was removed
        // does not affect the result.
        return true;
    }

}
