/*
 * Declares the package-private POST endpoints that need user credentials: fetching the
 * authenticated User, getting a BMS authentication token for a sender id, and uploading SD card
 * data chunks and realtime snapshots, each sent as a Gson-serialized request body.
 */
package co.lanterel.android.ionbmsmanager;

import co.lanterel.android.ionbmsmanager.data.model.BatteryEvent;
import co.lanterel.android.ionbmsmanager.data.model.BatterySdCardChunk;
import co.lanterel.android.ionbmsmanager.data.model.user.User;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The two upload paths start with a slash, so Retrofit resolves them against the host of the base
 * URL and replaces its path.
 */
interface IonPrivateApiService {

    /**
     * Edison authentication
     */

    @POST(BuildConfig.EDISON_BASE_URL + "/core/barcode/authentication")
    Call<User> getUserInformation();

    /**
     * Get bms token authentication
     */

    @POST(BuildConfig.EDISON_BASE_URL + "/core/api/v1/bms/{senderId}/authenticate-bms")
    Call<JsonObject> getBmsAuthenticationToken(@Path("senderId") String senderId, @Body BatteryEvent authenticationModel);

    /**
     * Upload chunk of sd card data
     */

    @POST("/api/v1/upload-sd-card-data")
    Call<JsonObject> uploadSdCardDataChunk(@Body BatterySdCardChunk chunk);

    /**
     * Upload realtime snapshot
     */

    @POST("/api/v1/set-battery-realtime-snaphot-2")
    Call<JsonObject> uploadRealtimeSnaphot(@Body BatteryEvent event);
}
