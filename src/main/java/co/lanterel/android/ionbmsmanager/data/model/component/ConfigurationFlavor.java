/*
 * Configuration flavor (id, type, list of ConfigurationContent) that Gson fills from JSON and that
 * can also pass between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: id, then type, then the typed content
 * list. The platform rebuilds instances through CREATOR.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationFlavor implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer flavorId;

    @Expose
    @SerializedName("type")
    private String flavorType;

    @Expose
    @SerializedName("configurationContents")
    private List<ConfigurationContent> configurationContents = new ArrayList<>();

    @Override
    public int describeContents() {
        // Nothing here holds file descriptors, so no flags are reported.
        return 0;
    }

    public static final Creator<ConfigurationFlavor> CREATOR = new Creator<ConfigurationFlavor>() {

        @Override
        public ConfigurationFlavor createFromParcel(Parcel source) {
            return new ConfigurationFlavor(source);
        }

        @Override
        public ConfigurationFlavor[] newArray(int size) {
            return new ConfigurationFlavor[size];
        }
    };

    public Integer getId() {
        return flavorId;
    }

    public String getType() {
        return flavorType;
    }

    public List<ConfigurationContent> getConfigurationContents() {
        return configurationContents;
    }

    public void setConfigurationContents(List<ConfigurationContent> configurationContents) {
        this.configurationContents = configurationContents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flavorId);
        dest.writeString(this.flavorType);
        dest.writeTypedList(this.configurationContents);
    }

    public ConfigurationFlavor() {
    }

    protected ConfigurationFlavor(Parcel in) {
        this.flavorId = in.readInt();
        this.flavorType = in.readString();
        in.readTypedList(this.configurationContents, ConfigurationContent.CREATOR);
    }
}
