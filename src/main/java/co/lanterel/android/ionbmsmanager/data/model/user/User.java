/*
 * Gson model of a user account: id, email, admin, operator and offline-mode flags, and the linked
 * Person. The flags are boxed Booleans that stay null when the JSON omits them, which is why
 * PermissionUtils tests isAdmin with Boolean.TRUE.equals.
 */
package co.lanterel.android.ionbmsmanager.data.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("isAdmin")
    private Boolean isAdmin;

    @Expose
    @SerializedName("isOperator")
    private Boolean isOperator;

    @Expose
    @SerializedName("isOfflineModeEnabled")
    private Boolean isOfflineModeEnabled;

    @Expose
    @SerializedName("person")
    private Person person;

    public Boolean isAdmin() {
        return isAdmin;
    }

    public Boolean isOperator() {
        return isOperator;
    }

    public Boolean isOfflineModeEnabled() {
        return isOfflineModeEnabled;
    }

    public Person getPerson() {
        return person;
    }
}
