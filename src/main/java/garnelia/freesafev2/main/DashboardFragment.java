/*
 * Displays a battery snapshot on a dashboard of four gauges, text readouts and tinted indicator
 * icons. onCreateView looks up every view, builds the pulsing animation for the battery network
 * icon and wires the click listeners. onResume reloads unit labels and the demo label from the
 * default shared preferences. The host calls the public updateBatteryData with each new Battery
 * object to refresh everything. The isBatteryNetworkDisplayEnabled flag is shared between the
 * network icon click, onPause and updateBatteryData, and decides whether the network or the main
 * pack values are shown.
 */
package garnelia.freesafev2.main;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.scanner.ScannerActivity;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.preference.SettingsActivity;

import co.lanterel.android.ionbmsmanager.Battery;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class DashboardFragment extends Fragment {
    private TextView textViewSoc;
    private TextView textViewUnitSoc;
    private TextView textViewVolt;
    private TextView textViewPower;
    private TextView textViewUnitPower;
    private TextView textViewTemp;
    private TextView textViewUnitTemp;
    private TextView textViewHealth;
    private TextView textViewUnitHealth;
    private TextView textViewBoost;
    private TextView textViewUnitBoost;
    private TextView textViewDischarge;
    private TextView textViewCharge;
    private TextView textViewDemo;
    private TextView textViewPrecharge;

    private CustomGauge gaugeSoc;
    private CustomGauge gaugePower;
    private CustomGauge gaugeHealth;
    private CustomGauge gaugeBoost;

    // Indicator buttons
    private ImageView imageViewIndicatorHealth;
    private ImageView imageViewIndicatorBoost;
    private ImageView imageViewIndicatorAc;
    private ImageView imageViewIndicatorBalance;
    private ImageView iv_batteryNetwork;

    private ImageView imageViewWarning;
    private ImageView imageViewSettings;
    private ImageView imageViewQrCode;

    // Battery Network display
    private AnimatorSet pulsingColorAnimationSet;

    /**
     * True only between enableBatteryNetworkDisplay and disableBatteryNetworkDisplay, so it always
     * matches whether the pulsing animation was started. updateBatteryData reads it to choose
     * network pack values over main pack values.
     */
    private boolean isBatteryNetworkDisplayEnabled = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        gaugeSoc = (CustomGauge) rootView.findViewById(R.id.gaugeSoc);
        gaugeBoost = (CustomGauge) rootView.findViewById(R.id.gaugeBoost);
        gaugeHealth = (CustomGauge) rootView.findViewById(R.id.gaugeHealth);
        gaugePower = (CustomGauge) rootView.findViewById(R.id.gaugePower);

        textViewSoc = (TextView) rootView.findViewById(R.id.textViewSoc);
        textViewUnitSoc = (TextView) rootView.findViewById(R.id.textViewUnitSoc);

        textViewPower = (TextView) rootView.findViewById(R.id.textViewPower);
        textViewUnitPower = (TextView) rootView.findViewById(R.id.textViewUnitPower);

        textViewBoost = (TextView) rootView.findViewById(R.id.textViewBoost);
        textViewUnitBoost = (TextView) rootView.findViewById(R.id.textViewUnitBoost);

        textViewHealth = (TextView) rootView.findViewById(R.id.textViewHealth);
        textViewUnitHealth = (TextView) rootView.findViewById(R.id.textViewUnitHealth);

        textViewTemp = (TextView) rootView.findViewById(R.id.textViewTemp);
        textViewUnitTemp = (TextView) rootView.findViewById(R.id.textViewUnitTemp);

        textViewVolt = (TextView) rootView.findViewById(R.id.textViewVolt);
        textViewDischarge = (TextView) rootView.findViewById(R.id.textViewDischarge);
        textViewCharge = (TextView) rootView.findViewById(R.id.textViewCharge);
        textViewPrecharge = (TextView) rootView.findViewById(R.id.textViewPrecharge);
        textViewDemo = (TextView) rootView.findViewById(R.id.textViewDemo);


        imageViewWarning = (ImageView) rootView.findViewById(R.id.imageViewWarning);
        imageViewSettings = (ImageView) rootView.findViewById(R.id.imageViewSettings);

        imageViewIndicatorHealth = (ImageView) rootView.findViewById(R.id.imageViewIndicatorHealth);
        imageViewIndicatorBoost = (ImageView) rootView.findViewById(R.id.imageViewIndicatorBoost);
        imageViewIndicatorBalance = (ImageView) rootView.findViewById(R.id.imageViewIndicatorBalance);
        imageViewIndicatorAc = (ImageView) rootView.findViewById(R.id.imageViewIndicatorAc);
        imageViewQrCode = (ImageView) rootView.findViewById(R.id.imageViewQrCode);
        // This lookup must run before initialiseColorPulsingAnimation, because that animator
        // targets this view and would otherwise get a null target.
        iv_batteryNetwork = (ImageView) rootView.findViewById(R.id.iv_batteryNetwork);

        // The warning stays hidden until updateBatteryData sees error code 1, 2 or 3; after that,
        // updateBatteryData hides it with GONE instead of INVISIBLE.
        imageViewWarning.setVisibility(View.INVISIBLE);

        // Initialize battery network pulsing color animation
        initialiseColorPulsingAnimation();

        // Add events listeners to buttons
        addEventsListeners();

        return rootView;
    }


    private void addEventsListeners() {
        // User clicks on settings
        imageViewSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop bms data communication
                IonApplication ionApp = (IonApplication) getActivity().getApplication();
                // The BMS link is stopped before leaving the dashboard, so no data keeps arriving
                // while the settings screen is open.
                ionApp.stopBmsConnection();

                // Launch settings activity
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // The activity is started from the host activity, not the fragment, so its result
                // goes to the activity's onActivityResult with request code 200.
                getActivity().startActivityForResult(intent, 200);
            }
        });

        // User clicks on QR code image
        imageViewQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop bms data communication
                IonApplication ionApp = (IonApplication) getActivity().getApplication();
                ionApp.stopBmsConnection();

                // Launch the QR Code scanner activity
                Intent intent = new Intent(getActivity(), ScannerActivity.class);
                // The request code is also sent as an extra, so the scanner can read it as well as
                // the result callback.
                intent.putExtra("INTENT_REQUEST_CODE", 300);
                getActivity().startActivityForResult(intent, 300);
            }
        });

        // User clicks warnings
        imageViewWarning.setOnClickListener(new View.OnClickListener() {
            // Casts the host to MainActivity and switches its view pager to page index 1, so this
            // assumes the fragment lives inside MainActivity.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).mViewPager.setCurrentItem(1);
            }
        });

        // User click, battery network display button
        iv_batteryNetwork.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IonApplication ionApp = (IonApplication)getActivity().getApplication();
                Battery batteryState = ionApp.getBatteryState();

                // Only change mode if there is a battery network connected
                if( batteryState.getBatteryNetworkMode() != Battery.BatteryNetworkMode.NO_BATTERY_NETWORK) {
                    // With no battery network the click does nothing at all: the flag stays as it
                    // is and no toast is shown.
                    if (isBatteryNetworkDisplayEnabled) {
                        disableBatteryNetworkDisplay();
                        Toast.makeText(getActivity(), "Battery network display OFF", Toast.LENGTH_LONG).show();
                    } else {
                        enableBatteryNetworkDisplay();
                        Toast.makeText(getActivity(), "Battery network display ON", Toast.LENGTH_LONG).show();
                    }
                    // Redraws at once from the current snapshot, so the values switch to the other
                    // pack without waiting for the next update.
                    updateBatteryData(batteryState);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The power unit label is reset here on each resume; when the unit does not contain "A",
        // updateBatteryData overwrites it with "kW" or "W".
        textViewUnitPower.setText(prefs.getString("power_unit", "A"));
        textViewUnitTemp.setText(prefs.getString("temperature_unit", "°C"));
        String defaultConnectionType = prefs.getString("default_connection_type", "Wifi");
        // Only the exact value "Demo" shows the label; the default "Wifi" and every other value
        // clear it.
        if (defaultConnectionType.equals("Demo")) {
            textViewDemo.setText("Demo");
        } else {
            textViewDemo.setText("");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the pulse and clears the flag, so after a resume the main pack
        // values are shown until the icon is tapped again.
        disableBatteryNetworkDisplay();
    }


    private void enableBatteryNetworkDisplay() {
        pulsingColorAnimationSet.start();
        isBatteryNetworkDisplayEnabled = true;
    }


    private void disableBatteryNetworkDisplay() {
        // Cancel stops the tint wherever it happens to be; the icon gets its plain tint back on
        // the next updateBatteryData call, which sets its color filter every time.
        pulsingColorAnimationSet.cancel();
        isBatteryNetworkDisplayEnabled = false;
    }


    /**
     * Returns early while detached, because the preference reads, theme lookups and ContextCompat
     * calls below all need a context. Every indicator is tinted with one of two theme colors:
     * active or disabled.
     */
    public void updateBatteryData(Battery batteryState) {
        // Skip the update when the fragment is not attached to a context
        if (getContext() == null) {
            return;
        }

        final String powerUnit = PrefUtils.getPowerUnit(getContext());
        final String tempUnit = PrefUtils.getTemperatureUnit(getContext());

        int fontColorActive = getColorFromResource(R.attr.colorFontDashboard);
        int fontColorDisable = getColorFromResource(R.attr.colorIconDashboardDisable);

        float soc, current, maxCurrent;
        double voltage;

        // Display either the battery network battery pack values or the main pack values
        if (isBatteryNetworkDisplayEnabled) {
            soc = batteryState.getBatteryNetworkSoc();
            current = batteryState.getBatteryNetworkCurrent();
            maxCurrent = batteryState.getBatteryNetworkMaxCurrent();
            // Network OC voltage is divided by 10 and total voltage by 1000, then both are rounded
            // to one decimal; for example, 523 becomes 52.3 and 52345 becomes 52.3.
            voltage = round(batteryState.getBatteryNetworkOcVoltage() / 10.0, 1);
        } else {
            soc = batteryState.getSoc();
            current = batteryState.getCurrent();
            maxCurrent = batteryState.getMaxCurrent();
            voltage = round(batteryState.getTotalVoltage() / 1000.0, 1);
        }

        // Update main gauges
        textViewSoc.setText(String.valueOf(Math.round(soc)));
        int colorStartSoc = ContextCompat.getColor(getContext(), R.color.md_red_500);
        int colorMiddleSoc = ContextCompat.getColor(getContext(), R.color.md_yellow_700);
        int colorEndSoc = ContextCompat.getColor(getContext(), R.color.md_green_500);
        int color;
        // The SOC color is split into two blends. At SOC 25 the ratio is 25*2/100 = 0.5, halfway
        // from red to yellow. At SOC 75 the ratio is (75-50)*2/100 = 0.5, halfway from yellow to
        // green. At SOC 100 the ratio is 1, which gives pure green.
        if (soc < 50f) {
            color = ColorUtils.blendARGB(colorStartSoc, colorMiddleSoc, soc * 2f / 100);
        } else {
            color = ColorUtils.blendARGB(colorMiddleSoc, colorEndSoc, (soc - 50f) * 2f / 100);
        }
        gaugeSoc.setPointStartColor(color);
        gaugeSoc.setPointEndColor(color);
        // The gauge works in tenths of a percent, so SOC 87.46 gives 875; only exactly 1000 is set
        // without animation.
        changeGaugeValue(gaugeSoc, Math.round(soc * 10), 1000);

        // Update battery network display icon
        if( batteryState.getBatteryNetworkMode() != Battery.BatteryNetworkMode.NO_BATTERY_NETWORK) {
            iv_batteryNetwork.setColorFilter(fontColorActive);
        } else {
            iv_batteryNetwork.setColorFilter(fontColorDisable);
        }

        // Discharge indicator
        if (batteryState.isDischargeRelayActive()) {
            textViewDischarge.setTextColor(fontColorActive);
        } else {
            textViewDischarge.setTextColor(fontColorDisable);
        }

        // Charge indicator
        if (batteryState.isChargeRelayActive()) {
            textViewCharge.setTextColor(fontColorActive);
        } else {
            textViewCharge.setTextColor(fontColorDisable);
        }

        // Pre-charge indicator
        if (batteryState.isPrechargeRelayActive()) {
            textViewPrecharge.setTextColor(fontColorActive);
        } else {
            textViewPrecharge.setTextColor(fontColorDisable);
        }

        // Ac indicator
        if (batteryState.isFanActive()) {
            imageViewIndicatorAc.setColorFilter(fontColorActive);
        } else {
            imageViewIndicatorAc.setColorFilter(fontColorDisable);
        }

        // Power
        // Display the power in Watt or kW is too big
        if (current > 0) {
            // Only positive current turns the readout green; zero and negative current use the
            // theme font color.
            textViewPower.setTextColor(getResources().getColor(R.color.md_green_500));
        } else {
            textViewPower.setTextColor(getColorFromResource(R.attr.colorFontDashboard));
        }
        // Any unit string containing "A" shows current; every other unit shows power from
        // getPower, with the label picked by magnitude.
        if (powerUnit.contains("A")) {
            String text;

            // Decimals shrink as the magnitude grows: 3.456 shows as "3.46", 45.67 as "45.7" and
            // 123.4 as "123". Only the absolute value is shown, so direction is carried by the
            // color alone. String.format uses the default locale, so the decimal separator can be
            // a comma.
            if (Math.abs(current) < 10) {
                text = String.format("%.2f", Math.abs(current));
            } else if (Math.abs(current) < 100) {
                text = String.format("%.1f", Math.abs(current));
            } else {
                text = String.format("%.0f", Math.abs(current));
            }

            textViewPower.setText(text);
            // The gauge shows current as a share of maxCurrent in tenths of a percent; for
            // example, -30 A against 120 A gives -250, shown as 250. Passing -9999 as maxValue
            // means a non-negative value never takes the direct-set path, so the gauge always
            // animates.
            changeGaugeValue(gaugePower, Math.abs(Math.round(current / maxCurrent * 1000f)), -9999);
        } else {
            String text;

            // Power of 1000 or more switches to kW, so 2500 shows as "2.50" kW and 12345 shows as
            // "12.3" kW; below 1000 it stays in W, so 850 shows as "850" W.
            if (Math.abs(batteryState.getPower()) >= 1000) {
                textViewUnitPower.setText("kW");
                if (Math.abs(batteryState.getPower()) < 10000) {
                    text = String.format("%.2f", Math.abs(batteryState.getPower() / 1000.0));
                } else if (Math.abs(batteryState.getPower()) < 100000) {
                    text = String.format("%.1f", Math.abs(batteryState.getPower() / 1000.0));
                } else {
                    text = String.format("%.0f", Math.abs(batteryState.getPower() / 1000.0));
                }
            }
            else {
                textViewUnitPower.setText("W");
                if(Math.abs(batteryState.getPower()) < 10) {
                    text = String.format("%.2f", Math.abs(batteryState.getPower()));
                } else if(Math.abs(batteryState.getPower()) < 100) {
                    text = String.format("%.1f", Math.abs(batteryState.getPower()));
                } else {
                    text = String.format("%.0f", Math.abs(batteryState.getPower()));
                }
            }
            textViewPower.setText(text);
            // Power is scaled against maxCurrent times cellNumber times maxVoltage/1000, all read
            // from the main pack getters even while the network display is on, and then expressed
            // in tenths of a percent.
            changeGaugeValue(
                    gaugePower,
                    Math.abs(Math.round(
                            (batteryState.getPower()
                            /(batteryState.getMaxCurrent() * batteryState.getCellNumber() * (batteryState.getMaxVoltage() / 1000)))
                            * 1000f
                        )
                    ),
                    -9999);
        }

        // SOH
        textViewHealth.setText(String.valueOf(Math.round(batteryState.getSoh())));
        // SOH and SOP gauges work on a 0–100 scale, so a value of exactly 100 is set directly
        // without animation.
        changeGaugeValue(gaugeHealth, Math.round(batteryState.getSoh()), 100);

        // SOP
        textViewBoost.setText(String.valueOf(Math.round(batteryState.getSop())));
        changeGaugeValue(gaugeBoost, Math.round(batteryState.getSop()), 100);

        // Voltage
        textViewVolt.setText(voltage + " V");

        // Temperature
        if(batteryState.getTemperatureSensors().size() > 0) {
            // Runs only when at least one sensor exists; otherwise the temperature text keeps its
            // previous value.
            double temp = round(batteryState.getActiveTemperature().getTemperature(tempUnit), 1);
            textViewTemp.setText(String.valueOf(temp));
        }

        // Balancing
        if (batteryState.isBalancing()) {
            imageViewIndicatorBalance.setColorFilter(fontColorActive);
        } else {
            imageViewIndicatorBalance.setColorFilter(fontColorDisable);
        }

        // Warnings / Alarms / Errors
        if (batteryState.getErrors().contains(1) ||
                batteryState.getErrors().contains(2)||
                batteryState.getErrors().contains(3)) {
            // Only error codes 1, 2 and 3 show the icon; an empty list, or any other codes, hide
            // it.
            imageViewWarning.setVisibility(View.VISIBLE);
        } else {
            imageViewWarning.setVisibility(View.GONE);
        }
    }


    // Animate the gauge to the new value; a value equal to maxValue is set directly
    public void changeGaugeValue(CustomGauge gauge, int value, int maxValue) {
        // Both branches below animate; only a value equal to maxValue skips animation, and it does
        // so only when the value is not -9999.
        if (value != -9999) {
            // do not add animation when reaching full capacity
            if (value == maxValue) {
                gauge.setValue(value);
            } else {
                // Given a single target value, ObjectAnimator reads the start value through the
                // gauge's "value" getter. Each call starts a fresh 500 ms decelerating animation
                // from wherever the gauge currently is.
                ObjectAnimator animObjectValue = ObjectAnimator.ofInt(gauge, "value", value);
                animObjectValue.setDuration(500);
                animObjectValue.setInterpolator(new DecelerateInterpolator());
                animObjectValue.start();
            }
        } else {
            ObjectAnimator animObjectValue = ObjectAnimator.ofInt(gauge, "value", value);
            animObjectValue.setDuration(500);
            animObjectValue.setInterpolator(new DecelerateInterpolator());
            animObjectValue.start();
        }
    }


    /**
     * Resolves a theme attribute and follows references, then returns the raw data field. That
     * field is a color int only when the attribute resolves to a color. getActivity must be
     * non-null here.
     */
    public int getColorFromResource(int resourceId) {
        // Get the theme color of the selected theme
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(resourceId, typedValue, true);
        return typedValue.data;
    }


    private static double round(double value, int precision) {
        // The scale is 10^precision truncated to an int; for example, round(52.345, 1) computes
        // 523.45, rounds it to 523, then divides by 10 to give 52.3.
        double scale = (int) Math.pow(10, precision);
        return Math.round(value * scale) / scale;
    }

    // Used as the battery network display animation
    private void initialiseColorPulsingAnimation() {
        // Animates the "colorFilter" property through setColorFilter(int), from white to a fixed
        // blue. ArgbEvaluator blends the colors channel by channel instead of stepping through the
        // raw int values.
        ObjectAnimator colorFade = ObjectAnimator.ofInt(iv_batteryNetwork, "colorFilter", Color.WHITE, 0xFF009EDF);
        colorFade.setInterpolator(new LinearInterpolator());
        colorFade.setDuration(1000);
        // With infinite reverse repeats, each one-second fade goes out and back until cancel is
        // called, so the pulse never ends on its own.
        colorFade.setRepeatCount(ValueAnimator.INFINITE);
        colorFade.setRepeatMode(ValueAnimator.REVERSE);
        colorFade.setEvaluator(new ArgbEvaluator());
        // Built once per view creation; enable and disable only start and cancel this set, so
        // repeated toggles reuse the same animator.
        pulsingColorAnimationSet = new AnimatorSet();
        pulsingColorAnimationSet.play(colorFade);
    }

}
