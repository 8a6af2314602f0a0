/*
 * Static accessors for the app's default SharedPreferences. Each one pairs a fixed key with the
 * default returned when nothing is stored. Setters use apply(), so new values are visible in
 * memory at once and reach disk later. Three lists (configuration variables, BMS events and BMS
 * errors) are stored as Gson JSON strings through setMap and read back typed through getMap.
 */
package garnelia.freesafev2.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.lanterel.android.ionbmsmanager.data.model.BmsError;
import co.lanterel.android.ionbmsmanager.data.model.BmsEvent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PrefUtils {

    /**
     * Keys for the JSON array strings written by setMap and read by the typed getters below.
     */
    public static final String CONFIGURATION_MAP = "configuration_map";
    public static final String BMS_EVENT_MAP = "bms_event_map";
    public static final String BMS_ERROR_MAP = "bms_error_map";

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getEdisonUsername(Context context) {
        // Empty string when no username has been stored.
        return getPref(context).getString("edison_username", "");
    }

    public static void setEdisonUsername(Context context, String username) {
        getPref(context).edit().putString("edison_username", username).apply();
    }

    public static String getEdisonPassword(Context context) {
        return getPref(context).getString("edison_password", "");
    }

    public static void setEdisonPassword(Context context, String password) {
        getPref(context).edit().putString("edison_password", password).apply();
    }

    // 1 until the first-launch wizard has been completed
    public static int getFirstTimeApplicationLaunched(Context context) {
        // Default 1 makes a fresh install count as a first launch. FirstLaunchStep4Fragment stores
        // 0 when the user taps Finish.
        return getPref(context).getInt("first_time_application_launched", 1);
    }

    public static void setFirstTimeApplicationLaunched(Context context, int firstTime) {
        getPref(context).edit().putInt("first_time_application_launched", firstTime).apply();
    }

    public static String getDefaultConnectionType(Context context) {
        // IonApplication compares this exactly, case included, with "Wifi", "Demo" and
        // "Bluetooth". Any unrecognised value is treated like Bluetooth when reading the battery.
        return getPref(context).getString("default_connection_type", "Bluetooth");
    }

    public static String getPowerUnit(Context context) {
        return getPref(context).getString("power_unit", "A");
    }

    public static String getTemperatureUnit(Context context) {
        // The default contains no "F", so TemperatureSensor.getTemperature returns Celsius unless
        // the setting holds an F unit.
        return getPref(context).getString("temperature_unit", "°C");
    }

    public static String getBluetoothName(Context context) {
        // Same key that FirstLaunchStep3Fragment writes as the user types.
        return getPref(context).getString("bluetooth_name", "");
    }

    public static void setBluetoothName(Context context, String bluetoothName) {
        getPref(context).edit().putString("bluetooth_name", bluetoothName).apply();
    }

    public static String getWifiSsid(Context context) {
        return getPref(context).getString("wifi_ssid", "");
    }

    public static String getWifiPassword(Context context) {
        return getPref(context).getString("wifi_password", "");
    }

    public static void setMap(Context context, String key, List<?> map) {
        // Gson serializes the list's runtime elements. Reading it back needs a TypeToken, because
        // the element type is erased at runtime.
        getPref(context).edit().putString(key, new Gson().toJson(map)).apply();
    }

    public static List<ConfigurationVariable> getConfigurationMap(Context context) {
        // The anonymous TypeToken subclass keeps List<ConfigurationVariable> at runtime, so Gson
        // builds that class instead of generic maps.
        return getMap(context, CONFIGURATION_MAP, new TypeToken<List<ConfigurationVariable>>(){}.getType());
    }

    public static List<BmsEvent> getBmsEventMap(Context context) {
        return getMap(context, BMS_EVENT_MAP, new TypeToken<List<BmsEvent>>(){}.getType());
    }

    public static List<BmsError> getBmsErrorMap(Context context) {
        return getMap(context, BMS_ERROR_MAP, new TypeToken<List<BmsError>>(){}.getType());
    }

    private static <T> List<T> getMap(Context context, String key, Type type) {
        // A missing key falls back to "[]" and gives an empty list. The cast to List<T> is
        // unchecked, so the type passed in decides the element class.
        return new Gson().fromJson(getPref(context).getString(key, "[]"), type);
    }
}
