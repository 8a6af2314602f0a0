package co.lanterel.android.ionbmsmanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "co.lanterel.android.ionbmsmanager";
  public static final String BUILD_TYPE = "release";
  public static final String EDISON_BASE_URL = "${edison.base.url}";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String BMS_WIFI_ADDRESS = "${bms.wifi.address}";
}
