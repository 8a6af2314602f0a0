/*
 * Holds an image's id, name and file string as Gson maps them. Parceling writes them in the order
 * id, name, file, and the protected constructor reads them back in the same order. Only the file
 * string has a getter, so the id and name are carried through parcels but not exposed by this
 * class.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer imageId;

    @Expose
    @SerializedName("name")
    private String imageName;

    @Expose
    @SerializedName("file")
    private String imageFile;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {

        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public String getFile() {
        return imageFile;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Primitive int write, so imageId must be set before parceling.
        dest.writeInt(this.imageId);
        dest.writeString(this.imageName);
        dest.writeString(this.imageFile);
    }

    public Image() {
    }

    protected Image(Parcel in) {
        this.imageId = in.readInt();
        this.imageName = in.readString();
        this.imageFile = in.readString();
    }
}
