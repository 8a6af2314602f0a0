/*
 * Declares Retrofit endpoints: two with absolute URLs that take a serial number or sender id as a
 * path segment, and two relative paths resolved against the Retrofit base URL. The absolute URLs
 * in the annotations bypass that base URL.
 */
package garnelia.freesafev2.lib.data.remote;

import garnelia.freesafev2.lib.data.model.SdCardDataChunk;
import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IonApiService {

    @GET("https://backend.example/core/api/v1/component/{serialNumber}/find-bms-mac-address")
    Call<JsonObject> findBmsMacAddress(@Path("serialNumber") String serialNumber);

    @GET("https://backend.example/core/api/v1/component/{senderId}/get-bms-configurations")
    Call<List<ComponentModel>> getBmsConfigurations(@Path("senderId") String senderId);

    @GET("/api/v1/current-date")
    Call<JsonObject> getCurrentDate();

    @POST("/api/v1/upload-sd-card-data")
    Call<JsonObject> uploadSdCardDataChunk(@Body SdCardDataChunk body);
}
