// Stand-in for the ION platform (the web API behind IonApiService and IonPrivateApiService): a small HTTP server on
// 127.0.0.1:8765 that answers every endpoint of both interfaces from its seed data (stubs/platform-seed.json),
// src/main/assets/configurationMap.json and src/main/assets/bmsLoggedVariablesMap.json.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class IonPlatform {
    private static final String OWNING_COMPANY = "Example Company";
    private static final String API = "/core/api/v1";

    private final HttpServer server;
    private final JsonObject seed;
    private final JsonArray configurationMap;
    private final Map<Integer, String> loggedVariableTypes = new HashMap<>();
    private final Map<String, List<String>> sdRecords = new ConcurrentHashMap<>();
    private final List<JsonObject> snapshots = new CopyOnWriteArrayList<>();

    private IonPlatform() throws IOException {
        seed = JsonParser.parseReader(new InputStreamReader(
                IonPlatform.class.getResourceAsStream("/stubs/platform-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        configurationMap = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/assets/configurationMap.json")),
                StandardCharsets.UTF_8)).getAsJsonArray();
        String loggedMap = new String(Files.readAllBytes(Paths.get("src/main/assets/bmsLoggedVariablesMap.json")), StandardCharsets.UTF_8);
        for (JsonElement variable : JsonParser.parseString(loggedMap).getAsJsonArray()) {
            loggedVariableTypes.put(variable.getAsJsonObject().get("realId").getAsInt(), variable.getAsJsonObject().get("type").getAsString());
        }
        java.net.URI address = java.net.URI.create(co.lanterel.android.ionbmsmanager.BuildConfig.EDISON_BASE_URL);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public static IonPlatform start() {
        try {
            IonPlatform platform = new IonPlatform();
            platform.server.start();
            return platform;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Realtime snapshots received (set-battery-realtime-snaphot-2), oldest first. */
    public List<JsonObject> snapshots() {
        return new ArrayList<>(snapshots);
    }

    /** Whole SD card records received for a device (upload-sd-card-data), ISO-8859-1 characters = bytes. */
    public List<String> sdRecords(String deviceId) {
        return new ArrayList<>(sdRecords.getOrDefault(deviceId, new ArrayList<>()));
    }

    public int sdRecordCount(String deviceId) {
        return sdRecords(deviceId).size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject user = authorization == null ? null : findUser(authorization);
            if (authorization != null && user == null) {
                send(exchange, 401, message("Bad credentials"));
                return;
            }
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Matcher m;
            if (request.equals("POST /core/barcode/authentication")) {
                send(exchange, user == null ? 401 : 200, user == null ? message("Bad credentials") : userJson(user));
            } else if ((m = match("POST " + API + "/bms/([^/]+)/authenticate-bms", request)) != null) {
                authenticateBms(exchange, user, m.group(1));
            } else if (request.equals("GET " + API + "/bms-configuration-variables")) {
                send(exchange, 200, configurationMap);
            } else if (request.equals("GET " + API + "/bms-events")) {
                send(exchange, 200, seed.get("events"));
            } else if (request.equals("GET " + API + "/bms-errors")) {
                send(exchange, 200, seed.get("errors"));
            } else if ((m = match("GET " + API + "/bms_error/(-?\\d+)", request)) != null) {
                send(exchange, find(seed.getAsJsonArray("errors"), "bmsIndex", m.group(1)));
            } else if ((m = match("GET " + API + "/component/([^/]+)/find-bms-mac-address", request)) != null) {
                JsonObject component = find(seed.getAsJsonArray("components"), "serialNumber", m.group(1));
                send(exchange, component == null ? null : property("macAddress", component.get("macAddress").getAsString()));
            } else if ((m = match("GET " + API + "/component/([^/]+)/get-component-model-with-configurations", request)) != null) {
                send(exchange, 200, componentModels(m.group(1)));
            } else if ((m = match("GET " + API + "/design/model/(\\d+)/configuration/(\\d+)/configuration-flavor/(\\d+)/last-version", request)) != null) {
                send(exchange, lastVersion(m.group(1), m.group(2), m.group(3)));
            } else if ((m = match("GET /uploads/pictures/([^/]+)", request)) != null) {
                sendPicture(exchange, m.group(1));
            } else if (request.equals("POST /api/v1/upload-sd-card-data")) {
                JsonObject chunk = JsonParser.parseString(body).getAsJsonObject();
                List<String> records = readWholeRecords(chunk.get("events").getAsString());
                sdRecords.computeIfAbsent(chunk.get("deviceId").getAsString(), k -> new CopyOnWriteArrayList<>()).addAll(records);
                int readable = 0;
                for (String record : records) {
                    readable += record.length();
                }
                send(exchange, 200, property("readableCharactersNumber", readable));
            } else if (request.equals("POST /api/v1/set-battery-realtime-snaphot-2")) {
                snapshots.add(JsonParser.parseString(body).getAsJsonObject());
                send(exchange, 200, new JsonObject());
            } else {
                send(exchange, 404, message("Not found: " + request));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, message(e.toString()));
        }
    }

    private void authenticateBms(HttpExchange exchange, JsonObject user, String senderId) throws IOException {
        if (user == null) {
            send(exchange, 401, message("Bad credentials"));
            return;
        }
        JsonObject company = userJson(user).getAsJsonObject("person").getAsJsonObject("company");
        boolean allowed = company.get("name").getAsString().equals(OWNING_COMPANY)
                || find(company.getAsJsonArray("bmsWhitelist"), "macAddress", senderId) != null;
        if (!allowed) {
            send(exchange, 403, message(company.get("name").getAsString() + " may not use the BMS " + senderId));
            return;
        }
        long currentDate = System.currentTimeMillis();
        JsonObject answer = property("currentDate", currentDate);
        answer.addProperty("bmsAuthenticationToken", UUID.nameUUIDFromBytes((senderId + "@" + currentDate).getBytes(StandardCharsets.UTF_8)).toString());
        send(exchange, 200, answer);
    }

    /** The user whose email and password are in the Basic credentials, or null. */
    private JsonObject findUser(String authorization) {
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = credentials.indexOf(':');
        JsonObject user = colon < 0 ? null : find(seed.getAsJsonArray("users"), "email", credentials.substring(0, colon));
        return user != null && user.get("password").getAsString().equals(credentials.substring(colon + 1)) ? user : null;
    }

    /** The User JSON: the seed's user without its password, its company (whitelist serial numbers paired with MACs). */
    private JsonObject userJson(JsonObject seedUser) {
        JsonObject user = seedUser.deepCopy();
        user.remove("password");
        JsonObject company = find(seed.getAsJsonArray("companies"), "id", user.remove("companyId").getAsString()).deepCopy();
        JsonArray whitelist = new JsonArray();
        for (JsonElement serialNumber : company.getAsJsonArray("bmsWhitelist")) {
            whitelist.add(find(seed.getAsJsonArray("components"), "serialNumber", serialNumber.getAsString()));
        }
        company.add("bmsWhitelist", whitelist);
        user.getAsJsonObject("person").add("company", company);
        return user;
    }

    private JsonArray componentModels(String macAddress) {
        JsonArray models = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("componentModels")) {
            JsonObject model = element.getAsJsonObject().deepCopy();
            if (model.remove("bmsMacAddresses").getAsJsonArray().contains(new JsonPrimitive(macAddress))) {
                addVariables(model);
                models.add(model);
            }
        }
        return models;
    }

    private JsonArray lastVersion(String modelId, String configurationId, String flavorId) {
        JsonObject model = find(seed.getAsJsonArray("componentModels"), "id", modelId);
        JsonObject configuration = model == null ? null : find(model.getAsJsonArray("configurations"), "id", configurationId);
        JsonObject flavor = configuration == null ? null : find(configuration.getAsJsonArray("configurationFlavors"), "id", flavorId);
        if (flavor == null) {
            return null;
        }
        JsonObject last = null;
        for (JsonElement content : flavor.getAsJsonArray("configurationContents")) {
            if (last == null || timestamp(content.getAsJsonObject()) > timestamp(last)) {
                last = content.getAsJsonObject();
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(last.deepCopy());
        addVariables(answer);
        return answer;
    }

    /** Gives each configuration value of the seed (realId, value) its variable of configurationMap.json. */
    private void addVariables(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                addVariables(item);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("realId") && object.has("value")) {
                object.add("variable", find(configurationMap, "realId", object.remove("realId").getAsString()));
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                addVariables(entry.getValue());
            }
        }
    }

    private static long timestamp(JsonObject content) {
        return content.getAsJsonObject("datetime").get("utcTimestampInMs").getAsLong();
    }

    /**
     * Splits SD card data into whole records, read as BmsDataReader.treatSdCardData reads them: 4-byte timestamp,
     * variable count, then per variable a 2-byte id and its value by type; arrays carry their size and bitmaps.
     */
    private List<String> readWholeRecords(String events) {
        byte[] data = events.getBytes(StandardCharsets.ISO_8859_1);
        List<String> records = new ArrayList<>();
        int start = 0;
        try {
            while (start < data.length) {
                int p = start + 4;
                int count = data[p++] & 0xFF;
                for (int i = 0; i < count; i++) {
                    String[] type = loggedVariableTypes.getOrDefault(number(data, p, true), "unknown").split(":");
                    p += 2;
                    if (type[0].contains("array")) {
                        boolean extended = type[0].contains("Extended");
                        int size = number(data, p, extended);
                        p += extended ? 2 : 1;
                        if (!type[1].contains("array")) {
                            p = skipArray(data, p, size, type[1], type[1]);
                        } else {
                            for (int j = 0; j < size; j++) {
                                boolean itemsExtended = type[2].contains("Extended");
                                p = skipArray(data, p + (itemsExtended ? 2 : 1), number(data, p, itemsExtended), type[2], type[1]);
                            }
                        }
                    } else {
                        p += valueSize(type[0]);
                    }
                }
                if (p > data.length) {
                    break;
                }
                records.add(events.substring(start, p));
                start = p;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a trailing record cut off: it is not counted
        }
        return records;
    }

    /** Skips an array: its bitmap (the values themselves for booleans), then one value for each bit set. */
    private static int skipArray(byte[] data, int p, int size, String bitmapType, String valueType) {
        int blocks = (size + 7) / 8;
        int set = 0;
        for (int k = 0; k < blocks; k++) {
            set += Integer.bitCount(data[p + k] & 0xFF);
        }
        return p + blocks + (bitmapType.equals("bool") ? 0 : set * valueSize(valueType));
    }

    private static int number(byte[] data, int p, boolean twoBytes) {
        return twoBytes ? ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF) : data[p] & 0xFF;
    }

    private static int valueSize(String type) {
        if (type.contains("bool")) return 1;
        if (type.contains("float") || type.contains("long")) return 4;
        if (type.contains("int")) return 2;
        if (type.contains("short")) return 1;
        return 0;
    }

    private void sendPicture(HttpExchange exchange, String file) throws IOException {
        boolean known = false;
        for (JsonElement model : seed.getAsJsonArray("componentModels")) {
            JsonElement image = model.getAsJsonObject().get("image");
            known |= image != null && image.getAsJsonObject().get("file").getAsString().endsWith("/uploads/pictures/" + file);
        }
        if (!known) {
            send(exchange, 404, message("No picture " + file));
            return;
        }
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                picture.setRGB(x, y, x + y < 16 ? 0x2E7D32 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (field != null && field.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Matcher match(String regex, String request) {
        Matcher m = Pattern.compile(regex).matcher(request);
        return m.matches() ? m : null;
    }

    private static JsonObject message(String text) {
        return property("message", text);
    }

    private static JsonObject property(String key, Object value) {
        JsonObject object = new JsonObject();
        object.add(key, new Gson().toJsonTree(value));
        return object;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, JsonElement answerOrNull) throws IOException {
        send(exchange, answerOrNull == null ? 404 : 200, answerOrNull == null ? message("Not found") : answerOrNull);
    }

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
