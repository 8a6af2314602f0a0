/*
 * Lists the flavors of a component model's first configuration in a BmsConfigurationFlavorAdapter.
 * The model arrives through the static componentModel field, which launchForResult sets before
 * starting the activity, so onCreate depends on that call having run first. With an active network
 * every flavor is listed. Without one, only flavors with at least one non-null cached content are
 * listed, using the same FLAVOR_CONFIGURATION key format as the explorer. Callers match the result
 * with REQUEST_EDISON_CONFIGURATION_FLAVOR.
 */
package garnelia.freesafev2.configuration;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.R;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.Configuration;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;

import java.util.ArrayList;
import java.util.List;

public class BmsConfigurationFlavorActivity extends BaseActivity {

    public static final int REQUEST_EDISON_CONFIGURATION_FLAVOR = 2000;



    private BmsConfigurationFlavorAdapter adapter;
    private RecyclerView rv_bmsConfigurationFlavorList;
    private Toolbar toolbar;

    /**
     * Static rather than an Intent extra, so the model object is passed without serialisation. It
     * holds whichever model was launched last.
     */
    public static ComponentModel componentModel;


    public static void launchForResult(Activity activity, ComponentModel componentModel, int requestCode) {
        Intent intent = new Intent(activity, BmsConfigurationFlavorActivity.class);
        BmsConfigurationFlavorActivity.componentModel = componentModel;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bms_configuration_flavor);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        rv_bmsConfigurationFlavorList = findViewById(R.id.rv_bmsConfigurationFlavorList);
        rv_bmsConfigurationFlavorList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Both branches use only configuration index 0. Only the offline branch filters its
        // flavors.
        if (isNetworkConnected()) {
            adapter = new BmsConfigurationFlavorAdapter(BmsConfigurationFlavorActivity.this, BmsConfigurationFlavorActivity.componentModel, BmsConfigurationFlavorActivity.componentModel.getConfigurations().get(0), BmsConfigurationFlavorActivity.componentModel.getConfigurations().get(0).getConfigurationFlavors());
        }
        else
        {
            List<ConfigurationFlavor> cachedFlavors = new ArrayList <> ();
            for (ConfigurationFlavor flavor : BmsConfigurationFlavorActivity.componentModel.getConfigurations().get(0).getConfigurationFlavors()) {
                // Model 5, configuration 2 and flavor 9 give FLAVOR_CONFIGURATION_5_2_9, the same
                // key the explorer checks.
                String keyContentCache = "FLAVOR_CONFIGURATION_" + BmsConfigurationFlavorActivity.componentModel.getId() + "_"
                        + BmsConfigurationFlavorActivity.componentModel.getConfigurations().get(0).getId() + "_"
                        + flavor.getId();
                // Unlike the explorer, which tests only the first element, any non-null element in
                // the cached list qualifies the flavor.
                for (ConfigurationContent configurationContent : IonApiUtils.getCacheConfigurationContent(getApplicationContext(), keyContentCache)){
                    if (null != configurationContent){
                        cachedFlavors.add(flavor);
                        // one cached content is enough to list the flavor once
                        break;
                    }
                }
            }
            // When no flavor has cached content, the adapter receives an empty list.
            adapter = new BmsConfigurationFlavorAdapter(BmsConfigurationFlavorActivity.this, BmsConfigurationFlavorActivity.componentModel, BmsConfigurationFlavorActivity.componentModel.getConfigurations().get(0), cachedFlavors);
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        rv_bmsConfigurationFlavorList.setLayoutManager(linearLayoutManager);
        rv_bmsConfigurationFlavorList.setItemAnimator(new DefaultItemAnimator());
        rv_bmsConfigurationFlavorList.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Only decides which flavors are offered. A device that has a connected network but cannot
     * reach the server still lists every flavor.
     */
    private boolean isNetworkConnected() {
        // Recovery of an instance of the ConnectivityManager class
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Returns a NetworkInfo object corresponding to the currently active default data network.
        // Returns null if no network is available.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }
}
