/*
 * Pairs a string value with its ConfigurationVariable, as Gson maps them from "value" and
 * "variable". Unlike the other models here it has setters, so callers can change the value or the
 * variable in place before the object is parceled or sent on. Parceling writes id, value and
 * variable in that order, and the constructor reads them back the same way.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigurationValue implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer valueId;

    @Expose
    @SerializedName("value")
    private String configValue;

    @Expose
    @SerializedName("variable")
    private ConfigurationVariable configurationVariable;

    @Override
    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return configValue;
    }

    public void setValue(String configValue) {
        this.configValue = configValue;
    }

    public ConfigurationVariable getConfigurationVariable() {
        return configurationVariable;
    }

    public void setConfigurationVariable(ConfigurationVariable configurationVariable) {
        this.configurationVariable = configurationVariable;
    }

    public static final Creator<ConfigurationValue> CREATOR = new Creator<ConfigurationValue>() {

        @Override
        public ConfigurationValue createFromParcel(Parcel source) {
            return new ConfigurationValue(source);
        }

        @Override
        public ConfigurationValue[] newArray(int size) {
            return new ConfigurationValue[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written as a primitive int, so valueId must be non-null when the object is
        // parceled.
        dest.writeInt(this.valueId);
        dest.writeString(this.configValue);
        dest.writeParcelable(this.configurationVariable, flags);
    }

    public ConfigurationValue() {
    }

    protected ConfigurationValue(Parcel in) {
        this.valueId = in.readInt();
        this.configValue = in.readString();
        // Passing ConfigurationVariable's class loader lets readParcelable find that type's
        // CREATOR.
        this.configurationVariable = in.readParcelable(ConfigurationVariable.class.getClassLoader());
    }
}
