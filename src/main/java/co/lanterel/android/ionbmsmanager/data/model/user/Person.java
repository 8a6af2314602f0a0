/*
 * Gson model of the person behind an account. It holds first and last name, which have no getters
 * here, and the linked company.
 */
package co.lanterel.android.ionbmsmanager.data.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Person {

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("company")
    private Company company;

    public Company getCompany() {
        return company;
    }
}
