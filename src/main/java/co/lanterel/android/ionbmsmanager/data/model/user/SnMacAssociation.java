/*
 * Gson model pairing one BMS serial number with one MAC address. Company's bmsWhitelist holds a
 * list of these.
 */
package co.lanterel.android.ionbmsmanager.data.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnMacAssociation {

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    @Expose
    @SerializedName("macAddress")
    private String macAddress;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
