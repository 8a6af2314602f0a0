/*
 * Draws each temperature sensor as a row with its title, numeric value and a progress bar, in the
 * unit chosen in preferences. InformationFragment sets this adapter on its temperature ListView
 * and marks one sensor active on a long press.
 */
package garnelia.freesafev2.main.information;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.data.model.TemperatureSensor;

import java.util.List;

public class TemperatureAdapter extends ArrayAdapter<TemperatureSensor> {
    public TemperatureAdapter(Context context, List<TemperatureSensor> temperatureSensors) {
        super(context, 0, temperatureSensors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        TemperatureSensor temperatureSensor = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A row is inflated only when the list offers no recycled view; otherwise the recycled
            // row is overwritten in full below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.temperature_bar_layout, parent, false);
        }
        // Lookup view for data population
        TextView tvTitle = (TextView) convertView.findViewById(R.id.textViewCellTitle);
        TextView tvValue = (TextView) convertView.findViewById(R.id.textViewCellValue);
        // Populate the data into the template view using the data object

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        // Layer 0 is the track and is left unchanged; only layer 1, the filled part, is tinted.
        Drawable progressBarCurrentTrack = progressBarDrawable.getDrawable(0);
        Drawable progressBarCurrentValue = progressBarDrawable.getDrawable(1);

        // The active sensor gets a dark blue bar and a "  >  " prefix. Both branches set the tint
        // and title, so a recycled row never keeps another sensor's look.
        if (temperatureSensor.isActive()) {
            progressBarCurrentValue.setColorFilter(getContext().getResources().getColor(R.color.md_blue_800),
                    PorterDuff.Mode.SRC_OVER);
            tvTitle.setText("  >  " + temperatureSensor.getTitle());
        } else {
            progressBarCurrentValue.setColorFilter(Color.rgb(0, 158, 223), PorterDuff.Mode.SRC_OVER);
            tvTitle.setText(temperatureSensor.getTitle());
        }

        String temperatureUnit = PrefUtils.getTemperatureUnit(getContext());

        // The bar spans 0 to 100 for Celsius and 0 to 170 for any other unit.
        if (temperatureUnit.contains("C")) {
            progressBar.setMax(100);
        } else {
            progressBar.setMax(170);
        }
        tvValue.setText("" + temperatureSensor.getTemperature(temperatureUnit));
        // The bar shows the rounded temperature, so 36.6 fills to 37 while the text keeps the full
        // value.
        progressBar.setProgress(Math.round(temperatureSensor.getTemperature(temperatureUnit)));
        return convertView;
    }
}
