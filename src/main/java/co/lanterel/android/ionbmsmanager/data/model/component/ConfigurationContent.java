/*
 * Models one named block of configuration data: an id, a name, a Datetime wrapper and a list of
 * ConfigurationValue entries, each mapped by Gson from its matching JSON key. Parceling writes id,
 * name, timestamp and values in that order. The protected constructor reads them back in the same
 * order and hands the nested Datetime and values to their own CREATORs.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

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
    private Datetime contentDatetime;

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
            return new ConfigurationContent(source);
        }

        @Override
        public ConfigurationContent[] newArray(int size) {
            return new ConfigurationContent[size];
        }
    };

    public String getName() {
        return contentName;
    }

    public Datetime getDatetime() {
        return contentDatetime;
    }

    public List<ConfigurationValue> getConfigurationValues() {
        return configurationValues;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes contentId, so the id has to be present before the object is parceled.
        dest.writeInt(this.contentId);
        dest.writeString(this.contentName);
        dest.writeParcelable(this.contentDatetime, flags);
        dest.writeTypedList(this.configurationValues);
    }

    public ConfigurationContent() {
    }

    protected ConfigurationContent(Parcel in) {
        this.contentId = in.readInt();
        this.contentName = in.readString();
        // readParcelable gives back null when null was written, so a missing datetime stays null
        // after the round trip.
        this.contentDatetime = in.readParcelable(Datetime.class.getClassLoader());
        in.readTypedList(this.configurationValues, ConfigurationValue.CREATOR);
    }

    /**
     * The JSON carries the timestamp as an object with a single utcTimestampInMs field, not as a
     * bare number, so it is mapped through this small wrapper.
     */
    public static class Datetime implements Parcelable {

        @Expose
        @SerializedName("utcTimestampInMs")
        private long utcTimestampInMs;

        public long getUtcTimestampInMs() {
            return utcTimestampInMs;
        }

        public static final Creator<Datetime> CREATOR = new Creator<Datetime>() {

            @Override
            public Datetime createFromParcel(Parcel source) {
                return new Datetime(source);
            }

            @Override
            public Datetime[] newArray(int size) {
                return new Datetime[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.utcTimestampInMs);
        }

        public Datetime() {
        }

        protected Datetime(Parcel in) {
            this.utcTimestampInMs = in.readLong();
        }
    }
}
