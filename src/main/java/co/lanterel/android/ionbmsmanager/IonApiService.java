/*
 * Declares the Retrofit endpoints that read BMS reference data from the Edison server:
 * configuration variables, events and errors, the MAC address for a serial number, a component's
 * models with their configurations, the latest content of a configuration flavor, and a single
 * error by id. Each method returns an unexecuted Call that the caller must execute or enqueue.
 * IonApiUtils.getIonApiService builds instances through ServiceGenerator with Basic credentials,
 * and Gson turns response bodies into the model classes.
 */
package co.lanterel.android.ionbmsmanager;

import co.lanterel.android.ionbmsmanager.data.model.BmsError;
import co.lanterel.android.ionbmsmanager.data.model.BmsEvent;
import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IonApiService {

    /**
     * Get bms configuration map
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/bms-configuration-variables")
    Call<List<ConfigurationVariable>> getBmsConfigurationMap();

    /**
     * Get bms events map
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/bms-events")
    Call<List<BmsEvent>> getBmsEventsMap();

    /**
     * Get bms errors map
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/bms-errors")
    Call<List<BmsError>> getBmsErrorMap();

    /**
     * Find bms mac address by serial number
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/component/{serialNumber}/find-bms-mac-address")
    Call<JsonObject> findBmsMacAddress(@Path("serialNumber") String serialNumber);

    /**
     * Get bms configuration variables
     *
     * @param senderId the device sender id
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/component/{senderId}/get-component-model-with-configurations")
    Call<List<ComponentModel>> getBmsConfigurations(@Path("senderId") String senderId);

    /**
     * Get last version of component model configuration flavor
     */

    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/design/model/{modelId}/configuration/{configurationId}/configuration-flavor/{configurationFlavorId}/last-version")
    Call<List<ConfigurationContent>> getConfigurationFlavorLastVersion(@Path("modelId") int modelId,
                                                                                     @Path("configurationId") int configurationId,
                                                                                     @Path("configurationFlavorId") int configurationFlavorId);
    /**
     * Get bms error
     */
    @GET(BuildConfig.EDISON_BASE_URL + "/core/api/v1/bms_error/{bmsErrorId}")
    Call<BmsError> getBmsError(@Path("bmsErrorId") int bmsErrorId);
}
