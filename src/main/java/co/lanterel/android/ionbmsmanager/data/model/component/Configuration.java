/*
 * Groups a configuration's id and type with two child lists, contents and flavors, as Gson maps
 * them from JSON, and carries them across Android components as a Parcelable. Each list is
 * parceled with writeTypedList and refilled with readTypedList using the child type's CREATOR,
 * contents before flavors in both directions.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Configuration implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer configurationId;

    @Expose
    @SerializedName("type")
    private String configurationType;

    @Expose
    @SerializedName("configurationContents")
    private List<ConfigurationContent> configurationContents = new ArrayList<>();

    @Expose
    @SerializedName("configurationFlavors")
    private List<ConfigurationFlavor> configurationFlavors = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {

        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

    public Integer getId() {
        return configurationId;
    }

    public List<ConfigurationFlavor> getConfigurationFlavors() {
        return configurationFlavors;
    }

    public List<ConfigurationContent> getConfigurationContents() {
        return configurationContents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike the other models here, the id goes through writeValue, so a null id survives the
        // round trip. The constructor must therefore read it with readValue and cast it back to
        // Integer.
        dest.writeValue(this.configurationId);
        dest.writeString(this.configurationType);
        dest.writeTypedList(this.configurationContents);
        dest.writeTypedList(this.configurationFlavors);
    }

    public Configuration() {
    }

    protected Configuration(Parcel in) {
        this.configurationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.configurationType = in.readString();
        in.readTypedList(this.configurationContents, ConfigurationContent.CREATOR);
        in.readTypedList(this.configurationFlavors, ConfigurationFlavor.CREATOR);
    }
}
