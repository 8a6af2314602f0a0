/*
 * Second wizard step, where the user picks the default connection type: Bluetooth, Wi-Fi or Demo.
 * Each choice highlights its own view with the colorFontDashboardHighLight2 theme color and dims
 * the others with colorFontDashboardLowLight. It then commits "Bluetooth", "Wifi" or "Demo" under
 * default_connection_type in the default shared preferences. Bluetooth is preselected, on screen
 * and in the preference, each time the view is created.
 */
package garnelia.freesafev2.first_launch;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.R;

public class FirstLaunchStep2Fragment extends Fragment {

    /**
     * These view fields are null until onCreateView runs.
     */
    public ImageView imageViewBluetooth;
    public TextView textViewBluetooth;
    public TextView textWifi;
    public TextView textViewDemo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the Layout
        View SecondScreen = inflater.inflate(R.layout.fragment_first_launch_step_2, container, false);

        imageViewBluetooth = (ImageView) SecondScreen.findViewById(R.id.imageViewBluetooth);
        textWifi = (TextView) SecondScreen.findViewById(R.id.textViewWifi);

        textViewBluetooth = (TextView) SecondScreen.findViewById(R.id.textViewBluetooth);
        textViewDemo = (TextView) SecondScreen.findViewById(R.id.textViewDemo);

        // The starting colors match the Bluetooth choice that is written to preferences below.
        textViewBluetooth.setTextColor(getColorFromResource(R.attr.colorFontDashboardHighLight2));
        textViewDemo.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
        textWifi.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
        imageViewBluetooth.setColorFilter(getColorFromResource(R.attr.colorFontDashboardHighLight2));
        // GONE removes the Wi-Fi label from layout and from touch, so its click listener stays
        // unreachable while it is hidden.
        textWifi.setVisibility(View.GONE); // Wifi option is hidden

        // Runs on every view creation, so recreating this page's view resets the stored choice to
        // Bluetooth. commit() writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("default_connection_type", "Bluetooth").commit();

        // Select Bluetooth as the default connection type
        imageViewBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                textViewBluetooth.setTextColor(getColorFromResource(R.attr.colorFontDashboardHighLight2));
                textWifi.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                textViewDemo.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                // The Bluetooth icon is tinted along with its label so both show the current
                // choice.
                imageViewBluetooth.setColorFilter(getColorFromResource(R.attr.colorFontDashboardHighLight2));
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("default_connection_type", "Bluetooth").commit();

            }
        });

        textWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewBluetooth.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                textWifi.setTextColor(getColorFromResource(R.attr.colorFontDashboardHighLight2));
                textViewDemo.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                imageViewBluetooth.setColorFilter(getColorFromResource(R.attr.colorFontDashboardLowLight));
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("default_connection_type", "Wifi").commit();

            }
        });

        textViewDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewBluetooth.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                textWifi.setTextColor(getColorFromResource(R.attr.colorFontDashboardLowLight));
                textViewDemo.setTextColor(getColorFromResource(R.attr.colorFontDashboardHighLight2));
                imageViewBluetooth.setColorFilter(getColorFromResource(R.attr.colorFontDashboardLowLight));
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("default_connection_type", "Demo").commit();

            }
        });
        return SecondScreen;

    }

    /**
     * Resolves a theme attribute in the hosting activity's theme. With reference resolution on, an
     * attribute that points at a color resource yields the packed ARGB int in data. The fragment
     * must be attached, since getActivity() supplies the theme.
     */
    public int getColorFromResource(int resourceId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(resourceId, typedValue, true);

        return typedValue.data;
    }

}
