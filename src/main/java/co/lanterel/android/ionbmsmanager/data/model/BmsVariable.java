/*
 * Describes one named, typed value with optional one- and two-dimensional lists of values and
 * variation maps, and can be sent through an Android Parcel. The no-argument constructor gives
 * empty lists, id -1 and array size 0. The Parcel constructor reads the fields in the same
 * sequence that writeToParcel writes them. The setters and add methods change the lists in place,
 * with no checks.
 */
package co.lanterel.android.ionbmsmanager.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BmsVariable implements Parcelable {

    private int id;
    private String name;
    private String type;
    private List<Integer> variationMap;
    private List<String> values;
    private String value;
    private int arraySize;
    private List<List<Integer>> variationMap2D;
    private List<List<String>> values2D;

    /**
     * An id of -1 together with empty lists marks a variable that has not been filled in yet.
     */
    public BmsVariable() {
        id = -1;
        this.variationMap = new ArrayList<>();
        this.values = new ArrayList<>();
        this.variationMap2D = new ArrayList<>();
        this.values2D = new ArrayList<>();
        arraySize = 0;
    }

    /**
     * The read order is id, name, type, value, the four lists, then arraySize. This differs from
     * the field declaration order but must match writeToParcel exactly.
     */
    protected BmsVariable(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readString();
        value = in.readString();
        variationMap = new ArrayList<Integer>();
        in.readList(variationMap, Integer.class.getClassLoader());
        values = new ArrayList<String>();
        in.readList(values, String.class.getClassLoader());
        variationMap2D = new ArrayList<>();
        // Each inner list of a 2D field is read back with a class loader, so the rows return as
        // List objects inside the outer list.
        in.readList(variationMap2D, List.class.getClassLoader());
        values2D = new ArrayList<>();
        in.readList(values2D, List.class.getClassLoader());
        arraySize = in.readInt();
    }

    public static final Creator<BmsVariable> CREATOR = new Creator<BmsVariable>() {
        @Override
        public BmsVariable createFromParcel(Parcel in) {
            return new BmsVariable(in);
        }

        @Override
        public BmsVariable[] newArray(int size) {
            return new BmsVariable[size];
        }
    };

    public int getArraySize() {
        return arraySize;
    }

    public void setArraySize(int arraySize) {
        this.arraySize = arraySize;
    }

    public List<Integer> getVariationMap() {
        return variationMap;
    }

    public void setVariationMap(List<Integer> variationMap) {
        this.variationMap = variationMap;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<List<Integer>> getVariationMap2D() {
        return variationMap2D;
    }

    public void setVariationMap2D(List<List<Integer>> variationMap2D) {
        this.variationMap2D = variationMap2D;
    }

    /**
     * Appends one row to the 2D map. The add fails if setVariationMap2D has replaced the list with
     * null or with an unmodifiable list.
     */
    public void addVariationMap2D(List<Integer> variationMap) {
        this.variationMap2D.add(variationMap);
    }

    public List<List<String>> getValues2D() {
        return values2D;
    }

    public void setValues2D(List<List<String>> values2D) {
        this.values2D = values2D;
    }

    /**
     * Appends one row to values2D and does not check that it lines up with any row in
     * variationMap2D.
     */
    public void addValues2D(List<String> values) {
        this.values2D.add(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
        // writeList writes each element by its runtime type, so the nested lists in the 2D fields
        // are written whole.
        dest.writeList(variationMap);
        dest.writeList(values);
        dest.writeList(variationMap2D);
        dest.writeList(values2D);
        dest.writeInt(this.arraySize);
    }
}
