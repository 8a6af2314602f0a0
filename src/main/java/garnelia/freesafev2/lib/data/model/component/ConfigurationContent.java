package garnelia.freesafev2.lib.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationContent implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer contentId;

    @Expose
    @SerializedName("name")
    private String contentName;

    @Expose
    @SerializedName("datetime")
    private long contentDatetime;

    @Expose
    @SerializedName("configurationValues")
    private List<ConfigurationValue> configurationValues = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ConfigurationContent> CREATOR = new Creator<ConfigurationContent>() {

        @Override
        public ConfigurationContent createFromParcel(Parcel source) {
            return this.buildConfigurationContent(source);
        }

        @Override
        public ConfigurationContent[] newArray(int size) {
            return this.buildConfigurationContentArray(size);
        }

        public ConfigurationContent buildConfigurationContent(Parcel parcel) {
            return new ConfigurationContent(parcel);
        }

        public ConfigurationContent[] buildConfigurationContentArray(int size) {
            return new ConfigurationContent[size];
        }
    };

    public long getContentDatetime() {
        return contentDatetime;
    }

    public List<ConfigurationValue> getConfigurationValues() {
        return configurationValues;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.contentId);
        dest.writeString(this.contentName);
        dest.writeLong(this.contentDatetime);
        dest.writeTypedList(this.configurationValues);
    }

    public ConfigurationContent() {
    }

    protected ConfigurationContent(Parcel in) {
        this.contentId = in.readInt();
        this.contentName = in.readString();
        this.contentDatetime = in.readLong();
        in.readTypedList(this.configurationValues, ConfigurationValue.CREATOR);
    }
}
