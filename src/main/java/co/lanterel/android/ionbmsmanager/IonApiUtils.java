/*
 * Wraps the Edison API clients and the preference-backed caches. It hands out Retrofit services
 * built with Basic credentials, authenticates a user asynchronously and caches the returned User
 * as JSON, and turns cached JSON strings back into model objects. The outcome of authentication is
 * reported as a local broadcast on BROADCAST_RECEIVER_ION_API_FILTER, where the name of the extra
 * tells success or failure and its value is a localized message. isBmsWhitelisted reads the cached
 * user, so a successful edisonAuthentication must come first for it to return true.
 */
package co.lanterel.android.ionbmsmanager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.user.SnMacAssociation;
import co.lanterel.android.ionbmsmanager.data.model.user.User;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IonApiUtils {
    public static final String BROADCAST_RECEIVER_ION_API_FILTER = "BROADCAST_RECEIVER_ION_API_FILTER";
    public static final String EXTRA_BMS_EDISON_AUTHENTICATION_FAILED = "EXTRA_BMS_EDISON_AUTHENTICATION_FAILED";
    public static final String EXTRA_BMS_EDISON_AUTHENTICATION_SUCCEEDED = "EXTRA_BMS_EDISON_AUTHENTICATION_SUCCEEDED";

    protected static IonPrivateApiService getIonPrivateApiService(String email, String secret) {
        return ServiceGenerator.createService(IonPrivateApiService.class, email, secret);
    }

    public static IonApiService getIonApiService(String username, String password) {
        return ServiceGenerator.createService(IonApiService.class, username, password);
    }

    /**
     * Runs asynchronously. On an HTTP success the user is stored as JSON, on an HTTP error the
     * cache is cleared, and on a network failure the cache is left as it was; each path sends one
     * local broadcast.
     */
    public static void edisonAuthentication(final Context context, String email, String secret) {
        Call<User> call = getIonPrivateApiService(email, secret).getUserInformation();
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    PreferenceUtils.setCachedUser(context, gson.toJson(response.body()));
                    IonApiUtils.sendMessageToBroadcastReceiver(context, EXTRA_BMS_EDISON_AUTHENTICATION_SUCCEEDED, context.getString(R.string.whitelist_updated));
                } else {
                    PreferenceUtils.setCachedUser(context, "");
                    IonApiUtils.sendMessageToBroadcastReceiver(context, EXTRA_BMS_EDISON_AUTHENTICATION_FAILED, context.getString(R.string.edison_authentication_failed));
                }

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                IonApiUtils.sendMessageToBroadcastReceiver(context, EXTRA_BMS_EDISON_AUTHENTICATION_FAILED, context.getString(R.string.edison_unreachable));
            }
        });

    }

    /**
     * Returns null when nothing is cached, because the stored default is an empty string and Gson
     * yields null for empty input.
     */
    public static User getCachedUser(Context context) {
        Gson gson = new Gson();
        return gson.fromJson(PreferenceUtils.getCachedUser(context), User.class);
    }

    public static void setCacheComponentModel(final Context context, List<String> bmsComponentModel) {
        PreferenceUtils.setCachedComponentModel(context, bmsComponentModel);
    }

    /**
     * Treats a null flag as false; any non-null Boolean is returned unchanged.
     */
    public static Boolean isBmsOfflineAuthEnabled(Boolean offlineModeEnabled) {
        if (offlineModeEnabled == null)
            offlineModeEnabled = false;
        return offlineModeEnabled;
    }



    /**
     * Each cached string is parsed as one ComponentModel. With no cache, the preference default is
     * a one-element set holding an empty string, so the list gets one null entry. The order is
     * whatever the stored set yields, not the order passed to setCacheComponentModel.
     */
    public static List<ComponentModel> getCacheComponentModel(Context context) {
        Gson gson = new Gson();
        List<ComponentModel> bmsComponentModelMap = new ArrayList<>();
        for (int i = 0; i < PreferenceUtils.getCachedComponentModel(context).size(); i++) {
            bmsComponentModelMap.add(gson.fromJson(PreferenceUtils.getCachedComponentModel(context).get(i), ComponentModel.class));
        }

        return bmsComponentModelMap;
    }

    public static void setCacheConfigurationContent(final Context context, List<String> configurationContentList, String configurationId) {
        PreferenceUtils.setCachedConfigurationContent(context, configurationContentList, configurationId);
    }

    /**
     * Parses the same way as getCacheComponentModel, keyed by configurationId; an unknown id
     * yields one null entry.
     */
    public static List<ConfigurationContent> getCacheConfigurationContent(Context context, String configurationId) {
        Gson gson = new Gson();
        List<ConfigurationContent> configurationContentList = new ArrayList<>();
        for (int i = 0; i < PreferenceUtils.getCachedConfigurationContent(context, configurationId).size(); i++) {
            configurationContentList.add(gson.fromJson(PreferenceUtils.getCachedConfigurationContent(context, configurationId).get(i), ConfigurationContent.class));
        }

        return configurationContentList;
    }

    public static void clearCachedUser(Context context)
    {
        PreferenceUtils.setCachedUser(context, "");
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for the
     * same action get it.
     */
    private static void sendMessageToBroadcastReceiver(Context context, String extraName, String message) {
        Intent intent = new Intent(BROADCAST_RECEIVER_ION_API_FILTER);
        intent.putExtra(extraName, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


    }

    /**
     * Returns false when no user is cached. For any company other than the one named below,
     * macAddress must match a whitelist entry through String.equals, so case and separators must
     * agree exactly.
     */
    protected static boolean isBmsWhitelisted(Context context, String macAddress) {
        User user = getCachedUser(context);

        if (user == null) {
            return false;
        } else {

            // Users of the owning company may access every BMS
            String companyName = user.getPerson().getCompany().getName();
            if (companyName.equals("Example Company"))
                return true;
            List<SnMacAssociation> bmsWhiteList =
                    user.getPerson().getCompany().getBmsWhitelist();
            for (int i = 0; i < bmsWhiteList.size(); i++) {
                if (macAddress.equals(bmsWhiteList.get(i).getMacAddress()))
                    return true;
            }
            return false;
        }

    }
}
