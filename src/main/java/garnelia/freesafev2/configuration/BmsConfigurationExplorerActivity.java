/*
 * Fetches the component models for the battery's MAC address and lists them, recommended ones
 * first, in a BmsConfigurationAdapter that shares bmsConfigurationList. A successful response is
 * also cached as JSON strings. On a network failure, the activity falls back to that cache only if
 * a cached user exists with offline mode allowed. It then keeps only models that have cached
 * flavor content. Any other failure, or an unsuccessful response, shows a toast and finishes. When
 * the flavor screen opened from a row returns RESULT_OK, its data becomes this activity's result.
 */
package garnelia.freesafev2.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.Configuration;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;
import co.lanterel.android.ionbmsmanager.data.model.user.User;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BmsConfigurationExplorerActivity extends BaseActivity {



    private Toolbar toolbar;
    private RecyclerView rv_bmsConfigurationList;
    private BmsConfigurationAdapter adapter;
    /**
     * Handed to the adapter by reference. The callbacks fill it in place and never replace it.
     */
    private List<ComponentModel> bmsConfigurationList = new ArrayList<>();
    private ProgressBar pb_loadingConfigurations;



    /**
     * The caller receives, in onActivityResult, whatever intent the flavor screen returned.
     */
    public static void launchForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, BmsConfigurationExplorerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bms_configuration_explorer);



        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        pb_loadingConfigurations = findViewById(R.id.pb_loadingConfigurations);
        rv_bmsConfigurationList = findViewById(R.id.rv_bmsConfigurationList);
        rv_bmsConfigurationList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The activity itself is the context because the adapter casts it to this class on row
        // clicks.
        adapter = new BmsConfigurationAdapter(BmsConfigurationExplorerActivity.this, bmsConfigurationList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        rv_bmsConfigurationList.setLayoutManager(linearLayoutManager);
        rv_bmsConfigurationList.setItemAnimator(new DefaultItemAnimator());
        rv_bmsConfigurationList.setAdapter(adapter);

        // The MAC address comes from the application's battery state. The request starts on every
        // creation, so a recreated activity fetches again into a fresh, empty list.
        getBmsConfigurations(((IonApplication)getApplicationContext()).getBatteryState().getMacAddress());
    }



    public void getBmsConfigurations(String macAddress) {
        // Retrofit's enqueue runs the request off the main thread and delivers both callbacks on
        // the main thread on Android. That is why the views are changed directly inside them.
        Call<List<ComponentModel>> call = IonApiUtils.getIonApiService("admin@company.example", "<API_PASSWORD>").getBmsConfigurations(macAddress);
        call.enqueue(new Callback<List<ComponentModel>>() {
            @Override
            public void onResponse(Call<List<ComponentModel>> call, Response<List<ComponentModel>> response) {
                if (response.isSuccessful())
                {
                    // Each model is serialised separately, so the cache holds one JSON string per
                    // model. The cache is written before filtering or reordering, so it keeps the
                    // full response in server order.
                    List<String> componentModelsToCache = new ArrayList<>();
                    Gson gson = new Gson();
                    for(int i = 0; i < response.body().size(); i++){
                        componentModelsToCache.add(gson.toJson(response.body().get(i)));
                    }
                    IonApiUtils.setCacheComponentModel(getApplicationContext(),
                            componentModelsToCache);
                    // Inserting recommended models at index 0 moves them to the top but reverses
                    // their order among themselves. Server order R1, N1, R2 becomes R2, R1, N1.
                    for (ComponentModel componentModel : response.body())
                    {
                        if (componentModel.getRecommended())
                        {
                            bmsConfigurationList.add(0, componentModel);
                        }
                        else
                        {
                            bmsConfigurationList.add(componentModel);
                        }
                    }
                    pb_loadingConfigurations.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();

                }
                else
                {
                    Toast.makeText(BmsConfigurationExplorerActivity.this.getBaseContext(), R.string.edison_error_conf_bms, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<List<ComponentModel>> call, Throwable t) {
                // The cache is used only when a cached user exists and its offline flag passes
                // isBmsOfflineAuthEnabled. Each other branch shows server_unreachable and
                // finishes.
                User cachedUser = IonApiUtils.getCachedUser(getApplicationContext());
                if (cachedUser != null){
                    if(IonApiUtils.isBmsOfflineAuthEnabled(cachedUser.isOfflineModeEnabled())) {
                        List<ComponentModel> componentModelsList = IonApiUtils.getCacheComponentModel(getApplicationContext());
                        // Only the first cached element is checked for null before the whole list
                        // is walked.
                        if (componentModelsList.get(0) != null) {
                            for (ComponentModel componentModel : componentModelsList) {
                                for (Configuration configuration : componentModel.getConfigurations()) {
                                    for (ConfigurationFlavor flavor : configuration.getConfigurationFlavors()) {
                                        // The key joins model, configuration and flavor ids: ids
                                        // 5, 2 and 9 give FLAVOR_CONFIGURATION_5_2_9. It matches
                                        // the key BmsConfigurationFlavorActivity builds for the
                                        // same flavor.
                                        String key = "FLAVOR_CONFIGURATION_" + componentModel.getId() + "_" + configuration.getId() + "_" + flavor.getId();
                                        // A model is added on the first flavor whose cached
                                        // content list has a non-null first element. The contains
                                        // check stops repeats from its other configurations and
                                        // flavors. Recommended models go to the front, as in
                                        // onResponse.
                                        if (IonApiUtils.getCacheConfigurationContent(getApplicationContext(), key).get(0) != null
                                                && !(bmsConfigurationList.contains(componentModel))) {
                                            if (componentModel.getRecommended()) {
                                                bmsConfigurationList.add(0, componentModel);
                                            } else {
                                                bmsConfigurationList.add(componentModel);
                                            }
                                        }
                                    }
                                }
                            }
                        // Reached whenever the first cached element is non-null, even if no model
                        // qualified. In that case an empty list is shown with the toast.
                        pb_loadingConfigurations.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(BmsConfigurationExplorerActivity.this.getBaseContext(), "Loaded Cached Models", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(BmsConfigurationExplorerActivity.this.getBaseContext(), R.string.server_unreachable, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(BmsConfigurationExplorerActivity.this.getBaseContext(), R.string.server_unreachable, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(BmsConfigurationExplorerActivity.this.getBaseContext(), R.string.server_unreachable, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }








    /**
     * Forwards the flavor screen's result to this activity's caller and closes. A selection
     * therefore returns through both screens at once. isBackPressed, inherited from BaseActivity,
     * is set true first. Other request or result codes leave the list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BmsConfigurationFlavorActivity.REQUEST_EDISON_CONFIGURATION_FLAVOR && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK, data);
            isBackPressed = true;
            finish();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
