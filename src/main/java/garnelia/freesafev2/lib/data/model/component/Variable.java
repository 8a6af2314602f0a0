package garnelia.freesafev2.lib.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Variable implements Parcelable {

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

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Variable> CREATOR = new Creator<Variable>() {

        @Override
        public Variable createFromParcel(Parcel source) {
            return this.buildVariable(source);
        }

        @Override
        public Variable[] newArray(int size) {
            return this.buildVariableArray(size);
        }

        public Variable buildVariable(Parcel parcel) {
            return new Variable(parcel);
        }

        public Variable[] buildVariableArray(int size) {
            return new Variable[size];
        }
    };

    public Integer getVariableRealId() {
        return variableRealId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.variableId);
        dest.writeInt(this.variableRealId);
        dest.writeString(this.variableName);
        dest.writeInt(this.variableType);
    }

    public Variable() {
    }

    protected Variable(Parcel in) {
        this.variableId = in.readInt();
        this.variableRealId = in.readInt();
        this.variableName = in.readString();
        this.variableType = in.readInt();
    }
}
