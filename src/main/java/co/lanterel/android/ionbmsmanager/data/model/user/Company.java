/*
 * Gson model of a company: id, name, a flag for whether BMS access needs authentication, and a
 * whitelist pairing BMS serial numbers with MAC addresses. The flag stays null when the JSON
 * leaves it out, so unboxing it needs a null check.
 */
package co.lanterel.android.ionbmsmanager.data.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Company {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("isAuthenticationRequiredForBms")
    private Boolean isAuthenticationRequiredForBms;

    @Expose
    @SerializedName("bmsWhitelist")
    private List<SnMacAssociation> bmsWhitelist = new ArrayList<>();

    public String getName() {
        return name;
    }

    public Boolean getIsAuthenticationRequiredForBms() {
        return isAuthenticationRequiredForBms;
    }

    public List<SnMacAssociation> getBmsWhitelist() {
        return bmsWhitelist;
    }
}
