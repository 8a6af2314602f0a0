/*
 * Lists the configuration flavors of one component model and configuration as RecyclerView rows,
 * and turns a tap on a row into a result for the hosting activity. Each row shows the component
 * model's image, loaded with Picasso, the name and date of the flavor's last configuration
 * content, and the flavor type in upper case. A tap fetches the flavor's latest version through
 * IonApiUtils. On success the contents are cached as Gson JSON strings under a key built from the
 * three ids, attached to the flavor and returned to the BaseActivity context with RESULT_OK before
 * that activity finishes. On a network failure the same key is read back from the cache, so a
 * flavor fetched once can still be returned offline.
 */
package garnelia.freesafev2.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.Constants;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.Configuration;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BmsConfigurationFlavorAdapter extends RecyclerView.Adapter<BmsConfigurationFlavorAdapter.BmsConfigurationFlavorViewHolder> {
    /**
     * Holds one row per flavor; its size is the item count and adapter positions index straight
     * into it.
     */
    private List<ConfigurationFlavor> configurationFlavorList;
    /**
     * Used for Picasso, toasts and the cache, and cast to BaseActivity to deliver the result, so
     * the adapter must be built with a BaseActivity as its context.
     */
    private Context context;
    /**
     * Supplies the row image, and its id is the first id in both the request and the cache key.
     */
    private ComponentModel componentModel;
    /**
     * Its id is the second id in the request and the cache key.
     */
    private Configuration configuration;

    public BmsConfigurationFlavorAdapter(Context context, ComponentModel componentModel, Configuration configuration, List<ConfigurationFlavor> configurationFlavorList) {
        this.context = context;
        this.configurationFlavorList = configurationFlavorList;
        this.componentModel = componentModel;
        this.configuration = configuration;
    }

    @Override
    public BmsConfigurationFlavorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bms_configuration_flavor, parent, false);
        return new BmsConfigurationFlavorViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(BmsConfigurationFlavorViewHolder holder, int position) {
        final ConfigurationFlavor configurationFlavor = configurationFlavorList.get(position);
        // The image is loaded only when both the image and its file URL are non-null; otherwise
        // the recycled holder's image view is left as it was.
        if (componentModel.getImage() != null && componentModel.getImage().getFile() != null) {
            String url = componentModel.getImage().getFile();
            Picasso.with(context).load(url).into(holder.iv_componentModel);
        }

        List<ConfigurationContent> configurationContents = configurationFlavor.getConfigurationContents();

        // The last entry stands for the current version: with three contents, index 2 supplies the
        // name and date shown.
        ConfigurationContent configurationContent = configurationContents.get(configurationContents.size() - 1);
        Calendar calendar = Calendar.getInstance();
        // Converts the UTC millisecond timestamp into a Calendar, whose time is then formatted
        // with the shared SIMPLE_DATE_FORMAT.
        calendar.setTimeInMillis(configurationContent.getDatetime().getUtcTimestampInMs());
        holder.tv_flavorName.setText(configurationContent.getName());
        holder.tv_secondaryInfo.setText(Constants.SIMPLE_DATE_FORMAT.format(calendar.getTime()));
        holder.tv_flavorType.setText(configurationFlavor.getType().toUpperCase());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both views are looked up on the tapped item view and kept final so the
                // asynchronous callback can restore them later.
                final ProgressBar pb_loadingFlavor = view.findViewById(R.id.pb_loadingFlavor);
                final ImageView iv_arrow = view.findViewById(R.id.iv_arrow);
                if (pb_loadingFlavor.getVisibility() == View.VISIBLE) {
                    // we are already loading this flavor. abort.
                    return;
                }
                // Showing the spinner marks the row busy until an error path hides it again or the
                // activity finishes on success.
                pb_loadingFlavor.setVisibility(View.VISIBLE);
                iv_arrow.setVisibility(View.INVISIBLE);

                // The call is enqueued, so the callbacks run after onClick returns; Retrofit on
                // Android delivers them on the main thread, which lets them touch views and show
                // toasts directly.
                IonApiUtils.getIonApiService("YOUR_API_USERNAME", "YOUR_API_PASSWORD")
                        .getConfigurationFlavorLastVersion(componentModel.getId(), configuration.getId(), configurationFlavor.getId()).enqueue(
                        new Callback<List<ConfigurationContent>>() {
                            @Override
                            public void onResponse(Call<List<ConfigurationContent>> call, Response<List<ConfigurationContent>> response) {
                                if (response.isSuccessful()) {
                                    // Cache result
                                    Gson gson = new Gson();
                                    List<String> configurationContentsToCache = new ArrayList<>();
                                    // Each content is serialized separately, giving one JSON
                                    // string per list element.
                                    for (int i = 0; i < response.body().size(); i++) {
                                        configurationContentsToCache.add(gson.toJson(response.body().get(i)));
                                    }
                                    // The key joins the three ids with underscores: ids 5, 12 and
                                    // 7 give FLAVOR_CONFIGURATION_5_12_7, the same key that
                                    // onFailure reads.
                                    IonApiUtils.setCacheConfigurationContent(context, configurationContentsToCache, "FLAVOR_CONFIGURATION_" + componentModel.getId() + "_" + configuration.getId() + "_" + configurationFlavor.getId());

                                    List<ConfigurationContent> configurationContents = response.body();
                                    // The flavor is updated in place with the fresh contents and
                                    // then travels back in the result intent under
                                    // INTENT_EXTRA_CONFIGURATION_FLAVOR.
                                    configurationFlavor.setConfigurationContents(configurationContents);
                                    Intent in = new Intent();
                                    in.putExtra("INTENT_EXTRA_CONFIGURATION_FLAVOR", configurationFlavor);
                                    ((BaseActivity) context).setResult(Activity.RESULT_OK, in);
                                    // Sets the static flag on BaseActivity before finish(); the
                                    // cache path does the same.
                                    BaseActivity.isBackPressed = true;
                                    ((BaseActivity) context).finish();
                                } else {
                                    // An unsuccessful HTTP response does not fall back to the
                                    // cache. It only reports the error and restores the arrow so
                                    // the row can be tapped again.
                                    Toast.makeText(context, R.string.edison_error_conf_bms, Toast.LENGTH_LONG).show();
                                    pb_loadingFlavor.setVisibility(View.INVISIBLE);
                                    iv_arrow.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(Call<List<ConfigurationContent>> call, Throwable t) {

                                // Check if we have cache
                                List<ConfigurationContent> cached_config = IonApiUtils.getCacheConfigurationContent(context, "FLAVOR_CONFIGURATION_" + componentModel.getId() + "_" + configuration.getId() + "_" + configurationFlavor.getId());
                                // The cache counts as present when its first element is non-null;
                                // the list is then read again by the same key and returned exactly
                                // like a fresh response.
                                if (cached_config.get(0) != null) {
                                    List<ConfigurationContent> configurationContents = IonApiUtils.getCacheConfigurationContent(context, "FLAVOR_CONFIGURATION_" + componentModel.getId() + "_" + configuration.getId() + "_" + configurationFlavor.getId());
                                    configurationFlavor.setConfigurationContents(configurationContents);
                                    Intent in = new Intent();
                                    in.putExtra("INTENT_EXTRA_CONFIGURATION_FLAVOR", configurationFlavor);
                                    ((BaseActivity) context).setResult(Activity.RESULT_OK, in);
                                    BaseActivity.isBackPressed = true;
                                    ((BaseActivity) context).finish();
                                    // The toast is shown after finish(), with the finishing
                                    // activity as its context.
                                    Toast.makeText(context, "Loaded Cached Configuration",
                                            Toast.LENGTH_LONG).show();

                                }else{

                                // With no usable cache the row returns to its idle state, ready
                                // for another try.
                                Toast.makeText(context, R.string.server_unreachable,
                                        Toast.LENGTH_LONG).show();
                                pb_loadingFlavor.setVisibility(View.INVISIBLE);
                                iv_arrow.setVisibility(View.VISIBLE);}
                            }
                        }
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        return configurationFlavorList.size();
    }

    /**
     * Looks up the row's views once per inflated row so that binding can reuse them.
     */
    public class BmsConfigurationFlavorViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_componentModel;
        public TextView tv_flavorName;
        public TextView tv_secondaryInfo;
        public TextView tv_flavorType;
        public ProgressBar pb_loadingFlavor;

        public BmsConfigurationFlavorViewHolder(View view) {
            super(view);
            this.tv_flavorName = (TextView) view.findViewById(R.id.tv_flavorName);
            this.tv_flavorType = (TextView) view.findViewById(R.id.tv_flavorType);
            this.tv_secondaryInfo = (TextView) view.findViewById(R.id.tv_secondaryInfo);
            this.iv_componentModel = (ImageView) view.findViewById(R.id.iv_componentModel);
            this.pb_loadingFlavor = (ProgressBar) view.findViewById(R.id.pb_loadingFlavor);
            // The two text views are marked selected, which a TextView needs before it can marquee
            // long text.
            this.tv_flavorName.setSelected(true);
            this.tv_secondaryInfo.setSelected(true);
        }
    }
}
