/*
 * Listens for connectivity and Wi-Fi supplicant broadcasts. On a connectivity change it refreshes
 * static fields telling whether Wi-Fi is connected and, if so, the network name and MAC address,
 * which other code can read without a reference to the receiver. On a supplicant change it maps
 * the new state to a readable label, appends ERROR_AUTHENTICATING when the intent reports that
 * error, and sends the text through IonWifiManager's broadcast. Other actions are ignored.
 */
package co.lanterel.android.ionbmsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

/**
 * Wifi network change receiver
 */
class WifiNetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Static, so shared by every receiver instance; the values persist until the next connectivity
     * broadcast and start as false and null.
     */
    public static boolean isConnected = false;
    public static String connectedWifiName;
    public static String connectedWifiMacAddress;
    /**
     * Put in connectedWifiName when Wi-Fi is down; connectedWifiMacAddress keeps its previous
     * value in that case.
     */
    public static String NOT_CONNECTED_TO_ANY_WIFI = "NOT_CONNECTED_TO_ANY_WIFI";
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService( Context.CONNECTIVITY_SERVICE );
            // Only the Wi-Fi network is queried, so being connected over mobile data still leaves
            // isConnected false.
            NetworkInfo netInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            isConnected =  netInfo.isConnected();

            //get Wifi name
            if (isConnected) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // getSSID wraps UTF-8 network names in double quotes; removing every quote
                // character turns "Shop" into Shop.
                connectedWifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                connectedWifiMacAddress = wifiManager.getConnectionInfo().getMacAddress().replace("\"", "");
            } else
                connectedWifiName = NOT_CONNECTED_TO_ANY_WIFI;
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            LogUtils.logD("WifiReceiver", ">>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");

            final String state;
            // state is final and assigned exactly once in each branch, default included, so it is
            // set before being used below.
            SupplicantState supl_state = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            switch(supl_state){
                case ASSOCIATED:
                    LogUtils.logI("SupplicantState", "ASSOCIATED");
                    state = "ASSOCIATED";
                    break;
                case ASSOCIATING:
                    LogUtils.logI("SupplicantState", "ASSOCIATING");
                    state = "ASSOCIATING";
                    break;
                case AUTHENTICATING:
                    LogUtils.logI("SupplicantState", "AUTHENTICATING");
                    state = "AUTHENTICATING";
                    break;
                // COMPLETED is reported as a successful authentication rather than by its own
                // name.
                case COMPLETED:
                    LogUtils.logI("SupplicantState", "CONNECTED");
                    state = "AUTHENTICATING : SUCCESS";
                    break;
                case DISCONNECTED:
                    LogUtils.logI("SupplicantState", "DISCONNECT");
                    state = "DISCONNECT";
                    break;
                case DORMANT:
                    LogUtils.logI("SupplicantState", "DORMANT");
                    state = "DORMANT";
                    break;
                case FOUR_WAY_HANDSHAKE:
                    LogUtils.logI("SupplicantState", "FOUR_WAY_HANDSHAKE");
                    state = "AUTHENTICATING : trying to authenticate...";
                    break;
                case GROUP_HANDSHAKE:
                    LogUtils.logI("SupplicantState", "GROUP_HANDSHAKE");
                    state = "GROUP_HANDSHAKE";
                    break;
                case INACTIVE:
                    LogUtils.logI("SupplicantState", "INACTIVE");
                    state = "INACTIVE";
                    break;
                case INTERFACE_DISABLED:
                    LogUtils.logI("SupplicantState", "INTERFACE_DISABLED");
                    state = "INTERFACE_DISABLED";
                    break;
                case INVALID:
                    LogUtils.logI("SupplicantState", "INVALID");
                    state = "INVALID";
                    break;
                case SCANNING:
                    LogUtils.logI("SupplicantState", "SCANNING");
                    state = "SCANNING";
                    break;
                case UNINITIALIZED:
                    LogUtils.logI("SupplicantState", "UNINITIALIZED");
                    state = "UNINITIALIZED";
                    break;
                default:
                    LogUtils.logI("SupplicantState", "UNKNOWN");
                    state = "UNKNOWN";


            }
            // A missing error extra defaults to -1, which is not ERROR_AUTHENTICATING, so only the
            // plain label is sent. For example, DISCONNECTED with ERROR_AUTHENTICATING sends
            // "DISCONNECT : ERROR_AUTHENTICATING".
            int supl_error=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,-1);
            if(supl_error==WifiManager.ERROR_AUTHENTICATING){
                LogUtils.logI("SupplicantState", "ERROR_AUTHENTICATING");
                IonWifiManager.getInstance().sendMessageToBroadcastReceiver("co.lanterel.android.lib.EXTRA_WIFI_STATE_CHANGED", state + " : " + "ERROR_AUTHENTICATING");
            }
            else
                IonWifiManager.getInstance().sendMessageToBroadcastReceiver("co.lanterel.android.lib.EXTRA_WIFI_STATE_CHANGED", state);


        }

    }


}
