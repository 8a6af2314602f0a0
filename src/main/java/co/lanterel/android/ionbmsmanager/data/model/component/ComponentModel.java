/*
 * Describes a component as Gson builds it from JSON: id, name, configuration type, two flags, an
 * Image, a Category and a list of Configuration objects, which nests the other model classes in
 * this package. As a Parcelable, the whole tree is flattened into a Parcel: each nested type
 * writes itself through its own writeToParcel and is rebuilt through its CREATOR. The read
 * constructor must consume fields in exactly the order writeToParcel emits them.
 */
package co.lanterel.android.ionbmsmanager.data.model.component;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ComponentModel implements Parcelable {

    @Expose
    @SerializedName("id")
    private Integer componentId;

    @Expose
    @SerializedName("name")
    private String componentName;

    @Expose
    @SerializedName("configurationType")
    private String componentConfigurationType;

    @Expose
    @SerializedName("isConfigurable")
    private Boolean componentConfigurable;

    @Expose
    @SerializedName("recommended")
    private Boolean componentRecommended;

    @Expose
    @SerializedName("image")
    private Image componentImage;

    @Expose
    @SerializedName("category")
    private Category componentCategory;

    @Expose
    @SerializedName("configurations")
    private List<Configuration> componentConfigurations = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ComponentModel> CREATOR = new Creator<ComponentModel>() {

        @Override
        public ComponentModel createFromParcel(Parcel source) {
            return new ComponentModel(source);
        }

        @Override
        public ComponentModel[] newArray(int size) {
            return new ComponentModel[size];
        }
    };

    public Integer getId() {
        return componentId;
    }

    public String getName() {
        return componentName;
    }

    public Category getCategory() {
        return componentCategory;
    }

    public Image getImage() {
        return componentImage;
    }

    public List<Configuration> getConfigurations() {
        return componentConfigurations;
    }

    public Boolean getRecommended() {
        return componentRecommended;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.componentId);
        dest.writeString(this.componentName);
        dest.writeString(this.componentConfigurationType);
        // The Boolean flags go through writeValue, which records a type tag and so keeps null
        // distinct from false; readValue in the constructor restores them.
        dest.writeValue(this.componentConfigurable);
        dest.writeValue(this.componentRecommended);
        dest.writeParcelable(this.componentImage, flags);
        dest.writeTypedList(this.componentConfigurations);
        // Category is written after the configuration list, not in field-declaration order. The
        // constructor mirrors this so the reads line up.
        dest.writeParcelable(this.componentCategory, flags);
    }

    public ComponentModel() {
    }

    protected ComponentModel(Parcel in) {
        this.componentId = in.readInt();
        this.componentName = in.readString();
        this.componentConfigurationType = in.readString();
        this.componentConfigurable = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.componentRecommended = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.componentImage = in.readParcelable(Image.class.getClassLoader());
        in.readTypedList(this.componentConfigurations, Configuration.CREATOR);
        this.componentCategory = in.readParcelable(Category.class.getClassLoader());
    }
}
