// Stand-in for the ION BMS device (replaces the real battery management system with its Microchip MLDP Bluetooth LE
// module and its Wi-Fi module). It holds the battery state, configuration table and SD-card records given to it and
// answers the BMS protocol from them: over Robolectric's Bluetooth shadows (LE scan, GATT with the MLDP service, a
// notification for each written command) and over TCP on BuildConfig.BMS_WIFI_ADDRESS port 2000. Record frames are
// built with src/main/assets/bmsLoggedVariablesMap.json.
package stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.lanterel.android.ionbmsmanager.BuildConfig;
import co.lanterel.android.ionbmsmanager.MldpBluetoothService;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public class BmsDevice {
    public static final String DEMO_NAME = "ION-BMS-DEMO";
    public static final String DEMO_MAC = "00:1E:C0:11:22:33";
    public static final int WIFI_PORT = 2000;
    public static final int CONF_BATTERY_SERIAL_NUMBER = 123;

    private static final String END = "\u00FF\u00D6";
    private static final String UNKNOWN = "unknown command\u00FF";
    private static final String NO_SD_DATA = "noSdData";
    private static final String[] BINARY_COMMANDS = {"gpsCoord", "incDistance", "setTimestamp"};
    private static final int[] BINARY_PAYLOADS = {8, 4, 4};
    private static final int SD_CHUNK = 128;
    private static final int BLE_PACKET = 20;
    private static final long BLE_INTERVAL_MS = 15;

    /** What the BMS measures and knows; an SD-card record is one of these with its time. */
    public static class State {
        public long time;                      // SD records: when it was logged (ms)
        public int[] cellVoltages;             // mV
        public boolean[] balancing;
        public float[] temperatures;           // °C
        public int[] temperatureTypes;         // 0 external, 1 BMS internal
        public float current;                  // A
        public float soc, soh;                 // %
        public int sop;
        public int[] events;                   // 0/1; 0-3: precharge, discharge, charge relays, fan
        public int[] errors;                   // 0-3 per error
        public int buildNumber, chemistry;
        public float eqCycles, capacity;       // cycles, Ah
        public int maxCurrent, maxVoltage;     // A, mV
        public int cellsInSerie, cellsInParallel;
        public long distance;                  // m
        public String batterySerialNumber, bmsSerialNumber, gitBranch;
        public int networkMode, networkSize, networkIndex;
        public float[] networkCurrents;        // A
        public int[] networkMinCellVoltages, networkOcVoltages; // mV, 0.1 V
        public float[] networkSocs;            // %
        public boolean[][] networkEvents;      // per battery: healthy, -, charging, available, online
        public int[] networkMacHigh, networkMacLow;   // MAC bytes 0-3, bytes 4-5 in the upper half
    }

    /** One configuration variable: id, type (0 bool, 1 string, 2 int, 3 long, 4 float) and value. */
    public static class ConfEntry {
        public int id;
        public int type;
        public String value;

        public ConfEntry(int id, int type, String value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    private static class MapEntry {
        int realId;
        String type;
    }

    private final String name;
    private final String macAddress;
    private State state;
    private final List<ConfEntry> configuration;
    private final List<State> sdRecords;
    private final Map<Integer, String> pendingConfiguration = new LinkedHashMap<>();
    private final Map<Integer, String> variableTypes = new HashMap<>();
    private boolean oldFirmware;
    private long clockOffset;
    private float latitude, longitude;
    private int sdAcknowledged, sdSent;

    private ServerSocket server;
    private Thread acceptor;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic mldpData;
    private final StringBuilder bleInput = new StringBuilder();
    private long lastPacketTime;

    public BmsDevice(String name, String macAddress, State state, List<ConfEntry> configuration, List<State> sdRecords) {
        this.name = name;
        this.macAddress = macAddress;
        this.state = state;
        this.configuration = new ArrayList<>(configuration);
        this.sdRecords = new ArrayList<>(sdRecords);
        try {
            String json = new String(Files.readAllBytes(Paths.get("src/main/assets/bmsLoggedVariablesMap.json")), StandardCharsets.UTF_8);
            for (MapEntry entry : new Gson().fromJson(json, MapEntry[].class)) {
                variableTypes.put(entry.realId, entry.type);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The demo BMS: an 8-cell LiFePO4 battery of a two-battery network, with a few settings and two SD records. */
    public static BmsDevice demo() {
        State s = new State();
        s.cellVoltages = new int[]{3301, 3298, 3305, 3310, 3296, 3302, 3299, 3304};
        s.balancing = new boolean[]{false, false, true, true, false, false, false, false};
        s.temperatures = new float[]{24.5f, 25.1f, 31.0f};
        s.temperatureTypes = new int[]{0, 0, 1};
        s.current = -12.5f;
        s.soc = 76f;
        s.soh = 97f;
        s.sop = 85;
        s.events = new int[]{0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        s.errors = new int[23];
        s.errors[4] = 1;
        s.buildNumber = 41;
        s.chemistry = 0;
        s.eqCycles = 123.5f;
        s.capacity = 100f;
        s.maxCurrent = 100;
        s.maxVoltage = 3650;
        s.cellsInSerie = 8;
        s.cellsInParallel = 1;
        s.distance = 1520;
        s.batterySerialNumber = "SN-0001";
        s.bmsSerialNumber = "BMS-0001";
        s.gitBranch = "master";
        s.networkMode = 1;
        s.networkSize = 2;
        s.networkIndex = 0;
        s.networkCurrents = new float[]{-12.5f, -11.9f};
        s.networkMinCellVoltages = new int[]{3296, 3291};
        s.networkOcVoltages = new int[]{264, 263};
        s.networkSocs = new float[]{76f, 75f};
        s.networkEvents = new boolean[][]{{true, false, false, true, true}, {true, false, false, true, true}};
        s.networkMacHigh = new int[]{0x001EC011, 0x001EC011};
        s.networkMacLow = new int[]{0x22330000, 0x22340000};
        List<ConfEntry> conf = Arrays.asList(new ConfEntry(1, 2, "3650"), new ConfEntry(2, 2, "2500"),
                new ConfEntry(3, 2, "8"), new ConfEntry(4, 2, "1"), new ConfEntry(5, 2, "0"), new ConfEntry(6, 4, "100.0"),
                new ConfEntry(7, 2, "100"), new ConfEntry(8, 2, "50"), new ConfEntry(9, 0, "1"),
                new ConfEntry(10, 2, "600"), new ConfEntry(11, 3, "1520000"),
                new ConfEntry(CONF_BATTERY_SERIAL_NUMBER, 1, "SN-0001"));
        List<State> records = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            State r = new Gson().fromJson(new Gson().toJson(s), State.class);
            r.time = System.currentTimeMillis() - (2 - i) * 3600000L;
            r.soc = s.soc + 2 * (2 - i);
            r.current = -10f - i;
            records.add(r);
        }
        return new BmsDevice(DEMO_NAME, DEMO_MAC, s, conf, records);
    }

    public State getState() {
        return state;
    }

    public synchronized void setState(State state) {
        this.state = state;
    }

    public List<ConfEntry> getConfiguration() {
        return configuration;
    }

    public List<State> getSdRecords() {
        return sdRecords;
    }

    /** An old BMS: answers "unknown command" to rt and gvc, so the managers fall back to z and sd. */
    public void setOldFirmware(boolean oldFirmware) {
        this.oldFirmware = oldFirmware;
    }

    public long getClock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public BmsDevice start() throws IOException {
        return startBle().startWifi();
    }

    /**
     * Switches the host's Bluetooth on, advertises this BMS to LE scans, accepts GATT connections with the MLDP
     * service, and makes the host bind MldpBluetoothService (Robolectric does not bind services by itself).
     */
    public BmsDevice startBle() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        Intent intent = new Intent(app, MldpBluetoothService.class);
        MldpBluetoothService service = Robolectric.setupService(MldpBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MldpBluetoothService.class), service.onBind(intent));
        return this;
    }

    /** Listens on BuildConfig.BMS_WIFI_ADDRESS:2000; each connection gets the header, then answers to its commands. */
    public BmsDevice startWifi() throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(BuildConfig.BMS_WIFI_ADDRESS, WIFI_PORT));
        server = socket;
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket client = socket.accept();
                    Thread connection = new Thread(() -> serve(client));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The host's part of joining this BMS's access point: Wi-Fi info, a connected Wi-Fi network, the broadcast. */
    public void joinAccessPoint() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(info).setBSSID(macAddress);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivityManager).setActiveNetworkInfo(network);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
                acceptor.join(); // the port is free once the accepting thread has left
            }
        } catch (IOException | InterruptedException ignored) {
        }
        BluetoothGatt connected = gatt;
        if (connected != null) {
            shadowOf(connected).notifyDisconnection(macAddress);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Bluetooth LE
    //---------------------------------------------------------------------------------------------

    private void acceptGatt(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(MldpBluetoothService.UUID_MLDP_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(MldpBluetoothService.UUID_MLDP_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(MldpBluetoothService.UUID_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] value = written.getValue();
                callback.onCharacteristicWrite(g, written, status);
                bleReceived(value);
            }
        });
        synchronized (this) {
            gatt = newGatt;
            appCallback = callback;
            mldpData = characteristic;
            bleInput.setLength(0);
            sdSent = sdAcknowledged;
        }
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(macAddress));
    }

    // Answers every complete command once notifications are enabled: notifications of at most 20 bytes, one per interval
    private void bleReceived(byte[] value) {
        StringBuilder answers = new StringBuilder();
        synchronized (this) {
            bleInput.append(new String(value, StandardCharsets.ISO_8859_1));
            for (String command; (command = nextCommand(bleInput)) != null; ) {
                answers.append(answer(command, true));
            }
        }
        BluetoothGattDescriptor config = mldpData.getDescriptor(MldpBluetoothService.UUID_CLIENT_CONFIG);
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        byte[] bytes = answers.toString().getBytes(StandardCharsets.ISO_8859_1);
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < bytes.length; i += BLE_PACKET) {
            final byte[] packet = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + BLE_PACKET));
            lastPacketTime = Math.max(SystemClock.uptimeMillis(), lastPacketTime) + BLE_INTERVAL_MS;
            main.postAtTime(() -> notifyPacket(packet), lastPacketTime);
        }
    }

    private synchronized void notifyPacket(byte[] packet) {
        if (gatt != null) {
            mldpData.setValue(packet);
            appCallback.onCharacteristicChanged(gatt, mldpData, packet);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Wi-Fi
    //---------------------------------------------------------------------------------------------

    private void serve(Socket client) {
        try (Socket socket = client) {
            OutputStream out = socket.getOutputStream();
            out.write("*HELLO*\u00FF".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            StringBuilder input = new StringBuilder();
            byte[] buffer = new byte[256];
            for (int n; (n = in.read(buffer)) > 0; ) {
                input.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                for (String command; (command = nextCommand(input)) != null; ) {
                    out.write(answer(command, false).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } catch (IOException ignored) {
        }
    }

    //---------------------------------------------------------------------------------------------
    // Protocol
    //---------------------------------------------------------------------------------------------

    // Takes the next complete command (without its '+') out of the input, or returns null
    private static String nextCommand(StringBuilder input) {
        for (int i = 0; i < BINARY_COMMANDS.length; i++) {
            String command = BINARY_COMMANDS[i];
            if (command.startsWith(input.toString())) {
                return null;
            }
            if (input.indexOf(command) == 0) {
                int length = command.length() + BINARY_PAYLOADS[i];
                if (input.length() <= length) {
                    return null;
                }
                String complete = input.substring(0, length);
                input.delete(0, length + 1);
                return complete;
            }
        }
        int end = input.indexOf("+");
        if (end < 0) {
            return null;
        }
        String complete = input.substring(0, end);
        input.delete(0, end + 1);
        return complete;
    }

    private synchronized String answer(String command, boolean ble) {
        if (command.equals("rt") && !oldFirmware) {
            return iso(record(state, getClock()));
        } else if (command.equals("z") || command.equals("\u00E4")) {
            return legacyFrame(state, command.equals("z"));
        } else if (command.equals("getConf")) {
            StringBuilder conf = new StringBuilder();
            for (ConfEntry entry : configuration) {
                conf.append(entry.id).append('#').append(entry.type).append('#').append(entry.value).append('*');
            }
            return conf + END;
        } else if (command.equals("sds")) {
            return (sdData().length - sdAcknowledged) + (ble ? "sdsOk" : "") + END;
        } else if (command.matches("sd\\d+") || (command.matches("gvc\\d+") && !oldFirmware)) {
            return sdChunk(command.startsWith("gvc"), Integer.parseInt(command.replaceAll("\\D", "")));
        } else if (command.matches("\\|\\d+\\|.*\\|sp")) {
            String[] parts = command.split("\\|", -1);
            int id = Integer.parseInt(parts[1]);
            if (find(id) == null) {
                return "spError" + END;
            }
            pendingConfiguration.put(id, parts[2]);
            return "spOk" + END;
        } else if (command.equals("sw")) {
            for (Map.Entry<Integer, String> pending : pendingConfiguration.entrySet()) {
                find(pending.getKey()).value = pending.getValue();
                if (pending.getKey() == CONF_BATTERY_SERIAL_NUMBER) {
                    state.batterySerialNumber = pending.getValue();
                }
            }
            pendingConfiguration.clear();
            return "swOk" + END;
        } else if (command.startsWith("setTimestamp")) {
            clockOffset = unpackTime(payload(command).getInt()) - System.currentTimeMillis();
            return "setTimestampOk" + END;
        } else if (command.startsWith("gpsCoord")) {
            ByteBuffer gps = payload(command);
            latitude = gps.getFloat();
            longitude = gps.getFloat();
            return "gpsCoordOk" + END;
        } else if (command.startsWith("incDistance")) {
            state.distance += payload(command).getInt();
            return "incDistanceOk" + END;
        }
        return UNKNOWN;
    }

    private ConfEntry find(int id) {
        for (ConfEntry entry : configuration) {
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    private static ByteBuffer payload(String command) {
        for (String name : BINARY_COMMANDS) {
            if (command.startsWith(name)) {
                return ByteBuffer.wrap(command.substring(name.length()).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return null;
    }

    // gvc: 2 bytes of size then up to 128 bytes; sd: exactly 128 bytes. Both first acknowledge what the app uploaded.
    private String sdChunk(boolean sizePrefixed, int acknowledged) {
        byte[] data = sdData();
        sdAcknowledged = Math.min(data.length, sdAcknowledged + acknowledged);
        sdSent = Math.max(sdSent, sdAcknowledged);
        int size = Math.min(SD_CHUNK, data.length - sdSent);
        if (size <= 0 || (!sizePrefixed && size < SD_CHUNK)) {
            return NO_SD_DATA;
        }
        String chunk = new String(data, sdSent, size, StandardCharsets.ISO_8859_1);
        sdSent += size;
        return sizePrefixed ? "" + (char) (size >> 8) + (char) (size & 0xFF) + chunk : chunk;
    }

    private byte[] sdData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (State record : sdRecords) {
            byte[] bytes = record(record, record.time);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    //---------------------------------------------------------------------------------------------
    // Record frame (rt, SD card): time, variable count, then id + value of each variable of the map
    //---------------------------------------------------------------------------------------------

    private byte[] record(State s, long time) {
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        int n = put(v, values(s.cellVoltages, 1), 0, 1) + put(v, values(s.temperatures, 10), 2, 3)
                + put(v, s.current, 4) + put(v, s.soc * 100, 5) + put(v, s.soh * 100, 6)
                + put(v, values(s.events, 1), 7, 8) + put(v, values(s.errors, 1), 9, 10)
                + put(v, values(s.balancing, 1), 15, 16) + put(v, s.sop, 17) + put(v, s.eqCycles, 18)
                + put(v, s.buildNumber, 19) + put(v, s.chemistry, 20) + put(v, values(s.temperatureTypes, 1), 21, 22)
                + put(v, s.maxCurrent, 23) + put(v, s.maxVoltage, 24) + put(v, s.distance, 27)
                + put(v, s.networkMode, 33) + put(v, s.networkSize, 34) + put(v, s.networkIndex, 35)
                + put(v, values(s.networkCurrents, 10), 36) + put(v, values(s.networkMinCellVoltages, 1), 37)
                + put(v, values(s.networkOcVoltages, 1), 38) + put(v, s.networkEvents, 39)
                + put(v, values(s.networkSocs, 100), 40) + put(v, values(s.networkMacHigh, 1), 41)
                + put(v, values(s.networkMacLow, 1), 42) + put(v, s.cellsInSerie, 51) + put(v, s.cellsInParallel, 52)
                + put(v, totalVoltage(s), 704) + put(v, s.capacity, 900) + put(v, values(s.gitBranch, 1), 1200)
                + put(v, values(s.batterySerialNumber, 1), 1201) + put(v, values(s.bmsSerialNumber, 1), 1202);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeNumber(out, packTime(time), 4);
        out.write(n);
        out.write(v.toByteArray(), 0, v.size());
        return out.toByteArray();
    }

    // Writes the variable under the first of ids that the map has, encoded with the map's type; 1 if written
    private int put(ByteArrayOutputStream out, Object value, int... ids) {
        for (int id : ids) {
            String type = variableTypes.get(id);
            if (type == null || value == null) {
                continue;
            }
            String[] t = type.split(":");
            writeNumber(out, id, 2);
            if (!t[0].contains("array")) {
                write(out, t[0], ((Number) value).doubleValue());
            } else if (!t[1].contains("array")) {
                double[] items = (double[]) value;
                writeNumber(out, items.length, t[0].contains("Extended") ? 2 : 1);
                writeItems(out, t[1], t[1], items);
            } else {
                boolean[][] rows = (boolean[][]) value;
                writeNumber(out, rows.length, t[0].contains("Extended") ? 2 : 1);
                for (boolean[] row : rows) {
                    writeNumber(out, row.length, t[2].contains("Extended") ? 2 : 1);
                    writeItems(out, t[2], t[1], values(row, 1));
                }
            }
            return 1;
        }
        return 0;
    }

    // Bit blocks (last block = items 0-7): the items' bits for bool, else a mask of all items followed by each value
    private static void writeItems(ByteArrayOutputStream out, String blockType, String valueType, double[] items) {
        boolean bits = blockType.equals("bool");
        int blocks = (items.length + 7) / 8;
        for (int k = 0; k < blocks; k++) {
            int block = 0;
            for (int j = 0; j < 8; j++) {
                int index = (blocks - 1 - k) * 8 + j;
                if (index < items.length && (!bits || items[index] != 0)) {
                    block |= 1 << j;
                }
            }
            out.write(block);
        }
        if (!bits) {
            for (double item : items) {
                write(out, valueType, item);
            }
        }
    }

    private static void write(ByteArrayOutputStream out, String type, double value) {
        if (type.contains("bool")) {
            out.write(value != 0 ? 1 : 0);
        } else if (type.contains("float")) {
            writeNumber(out, Float.floatToIntBits((float) value), 4);
        } else if (type.contains("long")) {
            writeNumber(out, (int) Math.round(value), 4);
        } else if (type.contains("int")) {
            writeNumber(out, (int) Math.round(value), 2);
        } else if (type.contains("short")) {
            writeNumber(out, (int) Math.round(value), 1);
        }
    }

    private static void writeNumber(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(value >> (8 * i));
        }
    }

    private static double[] values(Object array, double scale) {
        if (array == null) {
            return null;
        }
        if (array instanceof String) {
            String text = (String) array;
            double[] chars = new double[text.length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = text.charAt(i);
            }
            return chars;
        }
        double[] result = new double[Array.getLength(array)];
        for (int i = 0; i < result.length; i++) {
            Object item = Array.get(array, i);
            result[i] = item instanceof Boolean ? ((Boolean) item ? 1 : 0) : ((Number) item).doubleValue() * scale;
        }
        return result;
    }

    private static long totalVoltage(State s) {
        long total = 0;
        for (int voltage : s.cellVoltages != null ? s.cellVoltages : new int[0]) {
            total += voltage;
        }
        return total / Math.max(1, s.cellsInParallel);
    }

    // Date packed as the BMS keeps it (UTC): years since 2011, month, day, hour, minute, second
    private static int packTime(long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        return (c.get(Calendar.YEAR) - 2011) << 26 | (c.get(Calendar.MONTH) + 1) << 22 | c.get(Calendar.DAY_OF_MONTH) << 17
                | c.get(Calendar.HOUR_OF_DAY) << 12 | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.SECOND);
    }

    private static long unpackTime(int packed) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set((packed >>> 26) + 2011, ((packed >> 22) & 0xF) - 1, (packed >> 17) & 0x1F,
                (packed >> 12) & 0x1F, (packed >> 6) & 0x3F, packed & 0x3F);
        return c.getTimeInMillis();
    }

    //---------------------------------------------------------------------------------------------
    // Legacy text frame (z over BLE: reader version 1; ä over Wi-Fi: version 0)
    //---------------------------------------------------------------------------------------------

    private String legacyFrame(State s, boolean version1) {
        StringBuilder frame = new StringBuilder();
        int cells = s.cellVoltages != null ? s.cellVoltages.length : 0;
        if (version1) {
            segment(frame, 9, Math.round(s.capacity) + " " + s.maxCurrent + " " + s.maxVoltage + " 0 0 0 " + cells
                    + " " + format(s.eqCycles) + " " + s.buildNumber);
        }
        segment(frame, 1, (version1 ? "0 " : "") + join(values(s.cellVoltages, 1), " "));
        if (!version1) {
            segment(frame, 9, binaryParameters(s));
        }
        segment(frame, 2, join(values(s.balancing, 1), ""));
        segment(frame, 3, format(s.current));
        segment(frame, 4, format(s.soc));
        segment(frame, 5, format(s.soh));
        segment(frame, 26, "" + s.sop);
        segment(frame, 6, join(values(s.temperatures, 10), " "));
        segment(frame, 22, join(values(s.errors, 1), ""));
        double[] events = values(s.events, 1);
        segment(frame, 23, events != null && events.length > 3 ? join(Arrays.copyOf(events, 4), "") : "");
        segment(frame, 28, join(values(s.temperatureTypes, 1), ";"));
        return frame.append('\u00D6').toString();
    }

    // Value, status code, 3 digits of value length, separator
    private static void segment(StringBuilder frame, int code, String value) {
        frame.append(value).append((char) code).append(String.format(Locale.US, "%03d", value.length() % 1000)).append('\u00FF');
    }

    private static String binaryParameters(State s) {
        int slaves = 0;
        for (int type : s.temperatureTypes != null ? s.temperatureTypes : new int[0]) {
            slaves += type == 1 ? 1 : 0;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        writeNumber(out, Math.round(s.capacity), 2);
        writeNumber(out, s.maxCurrent, 2);
        writeNumber(out, s.maxVoltage, 2);
        writeNumber(out, 0, 4);
        out.write(slaves);
        byte[] eqCycles = String.format(Locale.US, "%08.2f", s.eqCycles).substring(0, 8).getBytes(StandardCharsets.ISO_8859_1);
        out.write(eqCycles, 0, 8);
        writeNumber(out, 0, 3);
        byte[] build = String.format(Locale.US, "%02d", s.buildNumber % 100).getBytes(StandardCharsets.ISO_8859_1);
        out.write(build, 0, 2);
        return iso(out.toByteArray());
    }

    private static String join(double[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            text.append(i > 0 ? separator : "").append(Math.round(items[i]));
        }
        return text.toString();
    }

    private static String format(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static String iso(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
