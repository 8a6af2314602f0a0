/*
 * Binds a list of component models to rows showing a name, an image, the category with the date of
 * a configuration content, and a recommended marker. The list is held by reference, so the owning
 * activity fills it and calls notifyDataSetChanged to refresh the rows. Tapping a row opens
 * BmsConfigurationFlavorActivity for a result, casting the stored context to
 * BmsConfigurationExplorerActivity. The adapter must therefore be created with that activity as
 * its context.
 */
package garnelia.freesafev2.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.Constants;

import co.lanterel.android.ionbmsmanager.data.model.component.ComponentModel;
import co.lanterel.android.ionbmsmanager.data.model.component.Configuration;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;

import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

public class BmsConfigurationAdapter extends RecyclerView.Adapter<BmsConfigurationAdapter.BmsConfigurationViewHolder> {

    /**
     * VIEW HOLDERS
     */
    public class BmsConfigurationViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_componentModelName;
        public TextView tv_secondaryInfo;
        public ImageView iv_recommended;
        public ImageView iv_componentModel;

        public BmsConfigurationViewHolder(View view) {
            super(view);
            tv_componentModelName = view.findViewById(R.id.tv_componentModelName);
            tv_secondaryInfo = view.findViewById(R.id.tv_secondaryInfo);
            iv_recommended = view.findViewById(R.id.iv_recommended);
            iv_componentModel = view.findViewById(R.id.iv_componentModel);

            // A TextView only scrolls as a marquee while selected. Selecting both lets long
            // single-line text scroll when the layout enables it.
            tv_componentModelName.setSelected(true);
            tv_secondaryInfo.setSelected(true);
        }
    }


    /**
     * Used for the Picasso loads, and cast to the explorer activity on click.
     */
    private Context context;
    /**
     * Shared with the caller, not copied, so getItemCount follows its current size.
     */
    private List<ComponentModel> componentModelList;


    public BmsConfigurationAdapter(Context context, List<ComponentModel> componentModelList) {
        this.context = context;
        this.componentModelList = componentModelList;
    }

    @Override
    public BmsConfigurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bms_configuration, parent, false);

        return new BmsConfigurationViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(BmsConfigurationViewHolder holder, int position) {
        final ComponentModel componentModel = componentModelList.get(position);

        holder.tv_componentModelName.setText(componentModel.getName());

        // Rows are recycled, so the no-image branch cancels any pending load for this ImageView
        // before setting the placeholder. Otherwise a load started for an earlier item could
        // finish later and overwrite it.
        if (componentModel.getImage() != null && componentModel.getImage().getFile() != null) {
            String imageUrl = componentModel.getImage().getFile();
            Picasso.with(context).load(imageUrl).into(holder.iv_componentModel);
        } else {
            Picasso.with(context).cancelRequest(holder.iv_componentModel);
            holder.iv_componentModel.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // Expects at least one configuration, one flavor and one content. Only the first
        // configuration's first flavor is read. The content at its highest index supplies the
        // date.
        Configuration lastConfiguration = componentModel.getConfigurations().get(0);
        ConfigurationFlavor lastConfigurationFlavor = lastConfiguration.getConfigurationFlavors().get(0);

        List<ConfigurationContent> configurationContents = lastConfigurationFlavor.getConfigurationContents();
        ConfigurationContent lastConfigurationContent = configurationContents.get(configurationContents.size() - 1);

        // The UTC millisecond timestamp is wrapped in a Calendar only to get a Date.
        // SIMPLE_DATE_FORMAT's own settings decide the pattern and the time zone shown.
        Calendar lastConfigurationContentCalendarDate = Calendar.getInstance();
        lastConfigurationContentCalendarDate.setTimeInMillis(lastConfigurationContent.getDatetime().getUtcTimestampInMs());

        holder.tv_secondaryInfo.setText(componentModel.getCategory().getName() + " - " +
                Constants.SIMPLE_DATE_FORMAT.format(lastConfigurationContentCalendarDate.getTime()));

        // Visibility is set in both branches because a recycled row may still show the marker from
        // a previous item.
        if (componentModel.getRecommended()) {
            holder.iv_recommended.setVisibility(View.VISIBLE);
        } else {
            holder.iv_recommended.setVisibility(View.GONE);
        }

        // The listener captures this position's model, so a fresh one is set on each bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BmsConfigurationFlavorActivity.launchForResult((BmsConfigurationExplorerActivity) context, componentModel, BmsConfigurationFlavorActivity.REQUEST_EDISON_CONFIGURATION_FLAVOR);
            }
        });
    }

    @Override
    public int getItemCount() {
        return componentModelList.size();
    }
}
