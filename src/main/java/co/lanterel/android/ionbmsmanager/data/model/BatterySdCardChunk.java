/*
 * Carries a device id, a format revision and an events string as a three-field Gson-mapped object.
 */
package co.lanterel.android.ionbmsmanager.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatterySdCardChunk {

    @SerializedName("formatRevision")
    @Expose
    private String formatRevision;
    @SerializedName("deviceId")
    @Expose
    private String deviceId;
    @SerializedName("events")
    @Expose
    private String events;

    /**
     * The constructor takes the device id before the format revision, which is the reverse of the
     * field order.
     */
    public BatterySdCardChunk(String deviceId, String formatRevision, String events) {
        this.deviceId = deviceId;
        this.formatRevision = formatRevision;
        this.events = events;
    }

}
