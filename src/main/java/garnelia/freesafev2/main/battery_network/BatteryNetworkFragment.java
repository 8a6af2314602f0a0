/*
 * Shows the batteries networked with the connected battery as a two-column grid and tracks which
 * of them are visible to a Bluetooth discovery scan. A broadcast receiver records the devices
 * found between discovery start and finish. When discovery finishes, it refreshes the rows.
 * updateBatteryData copies the connected battery's per-index lists into reusable row objects and
 * adds reachability, scanning state and scanned names. setAdapters must run before updates take
 * effect, and the receiver is registered on resume and removed on pause.
 */
package garnelia.freesafev2.main.battery_network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.R;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryNetworkFragment extends Fragment {

    private static final String TAG = "BatteryNetworkFragment";
    private RecyclerView rv_batteryNetwork;
    private ConstraintLayout cl_noBatteryNetwork;

    private BatteryNetworkAdapter batteryNetworkAdapter;
    private List<Battery> batteryNetworkList;

    /**
     * True between the discovery-started and discovery-finished broadcasts, and copied into every
     * row's scanning flag.
     */
    private boolean isBluetoothDiscoveringEnable = false;
    /**
     * Holds the devices found by the current discovery and is cleared each time discovery starts.
     * Reachability checks and name lookups read this list.
     */
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();

    /**
     * Ensures the receiver is registered and unregistered at most once each. Unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    boolean isRegistered;

    /**
     * Handles the three discovery broadcasts: start resets the found devices, each found device is
     * appended, and finish triggers a redraw.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Discovery has started.

                bluetoothDevices.clear();
                isBluetoothDiscoveringEnable = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has completed.

                isBluetoothDiscoveringEnable = false;

                // Setting the changed flag makes updateBatteryData notify the adapter even though
                // scanning is now false, so cards leave the scanning state.
                IonBluetoothLeManager.getInstance().getConnectedBattery().setHasBatteryNetworkChanged(true);
                updateBatteryData(IonBluetoothLeManager.getInstance().getConnectedBattery());
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                bluetoothDevices.add(bluetoothDevice);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_battery_network, container, false);

        rv_batteryNetwork = (RecyclerView) view.findViewById(R.id.rv_batteryNetwork);
        cl_noBatteryNetwork = (ConstraintLayout) view.findViewById(R.id.cl_noBatteryNetwork);

        return view;
    }

    /**
     * Must run before updateBatteryData, which returns early while the list is null. Each call
     * replaces the list and adapter, dropping existing rows.
     */
    public void setAdapters() {
        batteryNetworkList = new ArrayList<>();
        batteryNetworkAdapter = new BatteryNetworkAdapter(getActivity(), batteryNetworkList);
        try {
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
            rv_batteryNetwork.setLayoutManager(mLayoutManager);
            rv_batteryNetwork.setItemAnimator(new DefaultItemAnimator());
            rv_batteryNetwork.setAdapter(batteryNetworkAdapter);
        } catch (NullPointerException e) {
            Log.d(TAG, "rv_batteryNetwork was not initialized");
            e.printStackTrace();
        } finally {
            batteryNetworkAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The connected battery carries parallel per-index lists for the whole network. Entry i of
     * each list fills row i.
     */
    public void updateBatteryData(Battery battery) {

        if(batteryNetworkList == null) {
            return;
        }

        // Rows are rebuilt only when the count changes. Otherwise the existing objects are reused,
        // so names resolved earlier persist.
        if(battery.getBatteryNetworkSize() != batteryNetworkList.size()) {
            batteryNetworkList.clear();
            for (int i = 0; i< battery.getBatteryNetworkSize(); i++) {
                batteryNetworkList.add(new Battery());
            }
        }
        for (int i = 0; i < battery.getBatteryNetworkSize(); i++) {
            batteryNetworkList.get(i).setMacAddress(battery.getBatteryNetworkMacAddresses().get(i));
            // The lookup runs only while the name is empty. A miss returns "", so the next update
            // tries again.
            if (batteryNetworkList.get(i).getAccessPointName().isEmpty()) {
                batteryNetworkList.get(i).setAccessPointName(getBtNameByMacAddress(batteryNetworkList.get(i).getMacAddress()));
            }
            batteryNetworkList.get(i).setBluetoothAvailable(isBluetoothDeviceAvailable(batteryNetworkList.get(i).getMacAddress()));
            batteryNetworkList.get(i).setBluetoothScanning(isBluetoothDiscoveringEnable);
            batteryNetworkList.get(i).setSoc(battery.getBatteryNetworkSocs().get(i));
            batteryNetworkList.get(i).setTotalVoltage(battery.getBatteryNetworkOcVoltages().get(i));
            batteryNetworkList.get(i).setCurrent(battery.getBatteryNetworkCurrents().get(i));
            batteryNetworkList.get(i).setLocalBatteryNetworkEvents(battery.getBatteryNetworkEvents().get(i));
            // The row at the connected battery's own index is marked connected and takes that
            // battery's access point name, overriding any scanned name.
            if (i == battery.getBatteryNetworkIndex()) {
                batteryNetworkList.get(i).setConnected(true);
                batteryNetworkList.get(i).setAccessPointName(battery.getAccessPointName());
            } else {
                batteryNetworkList.get(i).setConnected(false);
            }
        }

        // Redraws only when a change is flagged or a scan is running, then clears the flag. Other
        // updates change row data without notifying the adapter.
        if(battery.hasBatteryNetworkChanged() || isBluetoothDiscoveringEnable) {
            batteryNetworkAdapter.notifyDataSetChanged();
            battery.setHasBatteryNetworkChanged(false);
        }
    }

    /**
     * Matches by exact string equality against the scanned device addresses.
     */
    public boolean isBluetoothDeviceAvailable(String macAddress) {
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            if (bluetoothDevices.get(i).getAddress().equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    private String getBtNameByMacAddress(String macAddress) {
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            // Devices with a null or empty name are skipped, so a match is always a usable name.
            if (bluetoothDevices.get(i).getName() != null && !bluetoothDevices.get(i).getName().isEmpty()) {
                if(bluetoothDevices.get(i).getAddress().equals(macAddress)) {
                    return bluetoothDevices.get(i).getName();
                }
            }
        }
        return "";
    }

    /**
     * Only toggles the empty-state placeholder. The grid's visibility is left unchanged.
     */
    public void showBatteryNetwork(boolean hasBatteryNetwork) {
        cl_noBatteryNetwork.setVisibility(hasBatteryNetwork ? View.GONE : View.VISIBLE);
    }


    /**
     * Registers the receiver before starting discovery so the start broadcast is caught. Does
     * nothing on a device with no Bluetooth adapter.
     */
    public void enableBluetoothScanning() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            registerBluetoothBroadcaster();
            mBluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBluetoothBroadcaster();
    }


    @Override
    public void onPause() {
        // Discovery is cancelled before the receiver is removed.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        unregisterBluetoothBroadcaster();
        super.onPause();
    }

    public void registerBluetoothBroadcaster() {
        if(!isRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered on the host activity, so the fragment must be attached when this runs.
            getActivity().registerReceiver(mReceiver, intentFilter);
            isRegistered = true;
        }
    }

    public void unregisterBluetoothBroadcaster() {
        if(isRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            isRegistered = false;
        }
    }

    public boolean isBluetoothDiscoveringEnable() {
        return isBluetoothDiscoveringEnable;
    }

    public void setBluetoothDiscoveringEnable(boolean bluetoothDiscoveringEnable) {
        isBluetoothDiscoveringEnable = bluetoothDiscoveringEnable;
    }
}
