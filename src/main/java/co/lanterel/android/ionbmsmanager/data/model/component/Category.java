/*
 * Holds a category id and name that Gson maps from the JSON keys "id" and "name". It also passes
 * between Android components as a Parcelable, writing and reading the same two fields in the same
 * order.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable {

    public static final Creator<Category> CREATOR = new Creator<Category>() {

        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Expose
    @SerializedName("id")
    private Integer categoryId;

    @Expose
    @SerializedName("name")
    private String categoryName;

    public String getName() {
        return categoryName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The id is written as a primitive int, so categoryId must be set before parceling; the
        // constructor below reads it back first.
        parcel.writeInt(this.categoryId);
        parcel.writeString(this.categoryName);
    }

    public Category() {
    }

    protected Category(Parcel in) {
        this.categoryId = in.readInt();
        this.categoryName = in.readString();
    }


}
