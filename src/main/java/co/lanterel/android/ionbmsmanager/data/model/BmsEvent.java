/*
 * Gson-mapped BMS event with an id, a bmsIndex and a name. PrefUtils keeps a list of these as a
 * JSON string.
 */
package co.lanterel.android.ionbmsmanager.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BmsEvent {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("bmsIndex")
    private int bmsIndex;

    @Expose
    @SerializedName("name")
    private String name;

    public int getBmsIndex() {
        return bmsIndex;
    }

    public String getName() {
        return name;
    }
}
