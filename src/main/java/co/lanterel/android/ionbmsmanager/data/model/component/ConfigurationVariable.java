/*
 * Describes one BMS configuration variable. Gson fills it from the JSON keys id, realId, name,
 * type, min and max, and it travels between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order, because CREATOR rebuilds an
 * instance by reading back exactly what was written. The conf id accessors work on realId, not on
 * id.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigurationVariable implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer variableId;

    @Expose
    @SerializedName("realId")
    private Integer variableRealId;

    @Expose
    @SerializedName("name")
    private String variableName;

    @Expose
    @SerializedName("type")
    private Integer variableType;

    @Expose
    @SerializedName("min")
    private Float variableMin;

    @Expose
    @SerializedName("max")
    private Float variableMax;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConfigurationVariable> CREATOR = new Creator<ConfigurationVariable>() {

        @Override
        public ConfigurationVariable createFromParcel(Parcel source) {
            return new ConfigurationVariable(source);
        }

        @Override
        public ConfigurationVariable[] newArray(int size) {
            return new ConfigurationVariable[size];
        }
    };

    /**
     * Returns the value read from the "realId" key, not the one from "id".
     */
    public Integer getConfId() {
        return variableRealId;
    }

    public void setConfId(int confId) {
        this.variableRealId = confId;
    }

    public String getName() {
        return variableName;
    }

    public void setName(String name) {
        this.variableName = name;
    }

    /**
     * This unboxes variableType, so the type must be set or parsed before the call; a null type
     * throws NullPointerException.
     */
    public int getType() {
        return variableType;
    }

    public void setType(int type) {
        this.variableType = type;
    }

    public Float getMin() {
        return variableMin;
    }

    public Float getMax() {
        return variableMax;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes through writeInt, so it must be non-null here; the other fields use
        // writeValue, which also writes null.
        dest.writeInt(this.variableId);
        dest.writeValue(this.variableRealId);
        dest.writeString(this.variableName);
        dest.writeValue(this.variableType);
        dest.writeValue(this.variableMin);
        dest.writeValue(this.variableMax);
    }

    public ConfigurationVariable() {
    }

    /**
     * Reads in the order writeToParcel wrote; changing one order without the other shifts every
     * later field.
     */
    protected ConfigurationVariable(Parcel in) {
        this.variableId = in.readInt();
        this.variableRealId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.variableName = in.readString();
        this.variableType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.variableMin = (Float) in.readValue(Float.class.getClassLoader());
        this.variableMax = (Float) in.readValue(Float.class.getClassLoader());
    }
}
