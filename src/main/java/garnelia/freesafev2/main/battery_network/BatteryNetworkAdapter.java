/*
 * Binds each Battery in a caller-owned list to a grid card showing charge, current, voltage, name
 * and Bluetooth state. The caller fills the list and calls notifyDataSetChanged, and the adapter
 * only reads it by position. Each bind reads status flags from the battery's event list and colors
 * the card by online and charging state. It then sets the Bluetooth label and wires a button that
 * stores the battery's identifier in preferences and drops the current connection.
 */
package garnelia.freesafev2.main.battery_network;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;

import java.util.List;

public class BatteryNetworkAdapter extends RecyclerView.Adapter<BatteryNetworkAdapter.BatteryNetworkViewHolder> {

    /**
     * Used for color lookups and for the preference write in the click listener.
     */
    private Context context;
    /**
     * Same list instance the owner mutates, so rows and count change only after the owner notifies
     * the adapter.
     */
    private List<Battery> batteryNetworkList;

    /**
     * Looks up every child view once per inflated card, so binds never call findViewById.
     */
    public class BatteryNetworkViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_soc,
                        tv_socUnit,
                        tv_current,
                        tv_currentUnit,
                        tv_totalVoltage,
                        tv_totalVoltageUnit,
                        tv_macAddress,
                        tv_bluetoothState;
        public ImageView iv_bluetoothState,
                         iv_error,
                         iv_success,
                         iv_successBackground,
                         iv_connectToBattery;
        public LinearLayout ll_batteryNetworkState;

        public BatteryNetworkViewHolder(View view) {
            super(view);
            tv_soc = (TextView) view.findViewById(R.id.tv_soc);
            tv_socUnit = (TextView) view.findViewById(R.id.tv_socUnit);
            tv_current = (TextView) view.findViewById(R.id.tv_current);
            tv_currentUnit = (TextView) view.findViewById(R.id.tv_currentUnit);
            tv_totalVoltage = (TextView) view.findViewById(R.id.tv_totalVoltage);
            tv_totalVoltageUnit = (TextView) view.findViewById(R.id.tv_totalVoltageUnit);
            tv_macAddress = (TextView) view.findViewById(R.id.tv_macAddress);
            tv_bluetoothState = (TextView) view.findViewById(R.id.tv_bluetoothState);
            iv_bluetoothState = (ImageView) view.findViewById(R.id.iv_bluetoothState);
            ll_batteryNetworkState = (LinearLayout) view.findViewById(R.id.ll_batteryNetworkState);
            iv_connectToBattery = (ImageView) view.findViewById(R.id.iv_connectToBattery);

            iv_error = (ImageView) view.findViewById(R.id.iv_error);
            iv_success = (ImageView) view.findViewById(R.id.iv_success);
            iv_successBackground = (ImageView) view.findViewById(R.id.iv_successBackground);
        }
    }


    public BatteryNetworkAdapter(Context context, List<Battery> batteryNetworkList) {
        this.context = context;
        this.batteryNetworkList = batteryNetworkList;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    @Override
    public BatteryNetworkAdapter.BatteryNetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_battery_network, parent, false);

        return new BatteryNetworkViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BatteryNetworkAdapter.BatteryNetworkViewHolder holder, int position) {
        // Captured by the click listener. The listener is replaced on every bind, so a recycled
        // card acts on the battery it currently shows.
        final Battery battery = batteryNetworkList.get(position);

        // "%.0f" drops decimals with rounding, e.g. 87.6 shows as "88", using the default locale.
        holder.tv_soc.setText(String.format("%.0f", battery.getSoc()));
        holder.tv_current.setText(String.valueOf(battery.getCurrent()));

        // The raw total voltage is divided by ten and kept to one decimal, e.g. 5237 becomes
        // 523.7.
        double totalVoltage = round((double)battery.getTotalVoltage()/10, 1);
        holder.tv_totalVoltage.setText(String.valueOf(totalVoltage));

        // Shows the access point name when present and falls back to the MAC address when it is
        // empty. The name must be non-null.
        if(battery.getAccessPointName().isEmpty()) {
            holder.tv_macAddress.setText(battery.getMacAddress());
        } else {
            holder.tv_macAddress.setText(battery.getAccessPointName());
        }

        // With no events, every flag stays false, so the card is drawn offline and not critical.
        boolean isOnline = false,
                isCharging = false,
                available = false,
                isCritical = false;

        // A non-empty event list must hold at least five entries, because index 4 is read. A false
        // value at index 0 marks the battery critical.
        if(battery.getLocalBatteryNetworkEvents() != null && battery.getLocalBatteryNetworkEvents().size() > 0) {
            isCritical = !battery.getLocalBatteryNetworkEvents().get(0);
            isOnline = battery.getLocalBatteryNetworkEvents().get(4);
            isCharging = battery.getLocalBatteryNetworkEvents().get(2);
            available = battery.getLocalBatteryNetworkEvents().get(3);
        }

        // Both branches set all three icons, so a recycled holder never keeps the previous
        // battery's icon state.
        if(isCritical) {
            holder.iv_error.setVisibility(View.VISIBLE);
            holder.iv_success.setVisibility(View.GONE);
            holder.iv_successBackground.setVisibility(View.GONE);
        } else {
            holder.iv_error.setVisibility(View.GONE);
            holder.iv_success.setVisibility(View.VISIBLE);
            holder.iv_successBackground.setVisibility(View.VISIBLE);

        }
        // When offline, text, the card background and the success icon are tinted gray, while the
        // error icon is desaturated instead of tinted.
        if(!isOnline) {
            final int disabled = context.getResources().getColor(R.color.gray);
            holder.ll_batteryNetworkState.setBackgroundColor(disabled);
            holder.tv_soc.setTextColor(disabled);
            holder.tv_socUnit.setTextColor(disabled);
            holder.tv_current.setTextColor(disabled);
            holder.tv_currentUnit.setTextColor(disabled);
            holder.tv_totalVoltage.setTextColor(disabled);
            holder.tv_totalVoltageUnit.setTextColor(disabled);
            holder.tv_macAddress.setTextColor(disabled);
            holder.tv_bluetoothState.setTextColor(disabled);

            // The Bluetooth block below always runs afterwards and sets this label and icon color
            // again, so its colors are the ones shown.
            holder.iv_bluetoothState.setColorFilter(disabled);

            // Saturation 0 renders the error icon in grayscale.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            holder.iv_error.setColorFilter(filter);
            holder.iv_success.setColorFilter(disabled);
        } else {
            // Saturation 1 restores the error icon's own colors, undoing a grayscale filter left
            // by an earlier offline bind of this holder.
            final int enabled = context.getResources().getColor(R.color.md_white_1000);
            holder.tv_soc.setTextColor(enabled);
            holder.tv_socUnit.setTextColor(enabled);
            holder.tv_current.setTextColor(enabled);
            holder.tv_currentUnit.setTextColor(enabled);
            holder.tv_totalVoltage.setTextColor(enabled);
            holder.tv_totalVoltageUnit.setTextColor(enabled);
            holder.tv_macAddress.setTextColor(enabled);


            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(1);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            holder.iv_error.setColorFilter(filter);

            holder.iv_success.setColorFilter(context.getResources().getColor(R.color.md_green_500));

            // The card turns red only when both flags are false. Either flag being true gives
            // green.
            if(!isCharging && !available) {
                holder.ll_batteryNetworkState.setBackgroundColor(context.getResources().getColor(R.color.red));
            } else {
                holder.ll_batteryNetworkState.setBackgroundColor(context.getResources().getColor(R.color.md_green_500));
            }
        }

        // States are checked in priority order: connected, reachable (found by the last scan),
        // scanning, then unreachable. Only the reachable state shows the connect button.
        if(battery.isConnected()) {
            holder.tv_bluetoothState.setText(R.string.connected);
            holder.tv_bluetoothState.setTextColor(context.getResources().getColor(R.color.md_green_500));
            holder.iv_bluetoothState.setColorFilter(context.getResources().getColor(R.color.md_green_500));
            holder.iv_connectToBattery.setVisibility(View.INVISIBLE);
        } else {
            if(battery.isBluetoothAvailable()) {
                holder.tv_bluetoothState.setText(R.string.reachable);
                holder.tv_bluetoothState.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.iv_bluetoothState.setColorFilter(context.getResources().getColor(R.color.colorAccent));
                holder.iv_connectToBattery.setVisibility(View.VISIBLE);
            } else if(battery.isBluetoothScanning()) {
                holder.tv_bluetoothState.setText(R.string.scanning);
                holder.tv_bluetoothState.setTextColor(context.getResources().getColor(R.color.md_white_1000));
                holder.iv_bluetoothState.setColorFilter(context.getResources().getColor(R.color.md_white_1000));
                holder.iv_connectToBattery.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_bluetoothState.setText(R.string.unreachable);
                holder.tv_bluetoothState.setTextColor(context.getResources().getColor(R.color.redError));
                holder.iv_bluetoothState.setColorFilter(context.getResources().getColor(R.color.redError));
                holder.iv_connectToBattery.setVisibility(View.INVISIBLE);
            }
        }

        // On tap, stores the same identifier the label uses (access point name, else MAC) as the
        // Bluetooth name, then disconnects the current link through the manager singleton.
        holder.iv_connectToBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(battery.getAccessPointName().isEmpty()) {
                    PrefUtils.setBluetoothName(context, battery.getMacAddress());
                } else {
                    PrefUtils.setBluetoothName(context, battery.getAccessPointName());
                }
                IonBluetoothLeManager.getInstance().disconnect();
            }
        });
    }

    @Override
    public int getItemCount() {
        return batteryNetworkList.size();
    }

    /**
     * Rounds half up to the given number of decimals by scaling with 10^precision, e.g.
     * round(523.66, 1): 5236.6 rounds to 5237, then divided by 10 gives 523.7.
     */
    private static double round (double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }
}
