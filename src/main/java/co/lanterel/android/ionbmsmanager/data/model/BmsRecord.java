/*
 * Pairs a timestamp and a raw data string with a list of BmsVariable entries, and can be sent
 * through an Android Parcel. writeToParcel and the Parcel constructor must handle the fields in
 * the same order: timestamp, then raw data, then variables. The variables are written as a typed
 * list and rebuilt through BmsVariable.CREATOR.
 */
package co.lanterel.android.ionbmsmanager.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BmsRecord implements Parcelable {

    private Date timestamp;
    private List<BmsVariable> variables;
    private String rawData;

    /**
     * Starts with an empty variable list, so getVariables() is non-null until setVariables is
     * called.
     */
    public BmsRecord() {
        variables = new ArrayList<>();
    }

    /**
     * The reads follow the exact order of writeToParcel. Reordering either side without the other
     * would misread every later field.
     */
    protected BmsRecord(Parcel in) {
        timestamp = (Date) in.readSerializable();
        rawData = in.readString();
        variables = new ArrayList<BmsVariable>();
        in.readTypedList(variables, BmsVariable.CREATOR);
    }

    public static final Creator<BmsRecord> CREATOR = new Creator<BmsRecord>() {
        @Override
        public BmsRecord createFromParcel(Parcel in) {
            return new BmsRecord(in);
        }

        @Override
        public BmsRecord[] newArray(int size) {
            return new BmsRecord[size];
        }
    };

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public List<BmsVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<BmsVariable> variables) {
        this.variables = variables;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(timestamp);
        dest.writeString(rawData);
        // writeTypedList calls writeToParcel on each BmsVariable, so a change to that class's
        // Parcel layout also changes this record's layout.
        dest.writeTypedList(variables);
    }
}
