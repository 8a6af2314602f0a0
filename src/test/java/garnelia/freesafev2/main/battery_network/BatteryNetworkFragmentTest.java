/*
 * Robolectric test of the battery network tab with two stub BMS devices in one network. Both
 * devices get the same network data; the second has a fault. The admin signs in, the test
 * simulates a Bluetooth discovery finding both MACs, and it checks each row's values, state and
 * icons. It also checks that a reused row clears its error icon, and that tapping connect on the
 * second row switches the dashboard to that battery.
 */
package garnelia.freesafev2.main.battery_network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BatteryNetworkFragmentTest extends AppTestSupport {
    /**
     * The second device's name and MAC, beside the demo device from AppTestSupport.
     */
    private static final String OTHER_NAME = "ION-BMS-B";
    private static final String OTHER_MAC = "00:1E:C0:11:22:34";

    @Test
    public void connectsToTheOtherBatteryOfTheNetwork() {
        // the network's second battery: its own BMS, index 1 of the same network
        BmsDevice.State state = BmsDevice.demo().getState();
        // A fresh demo state, changed to be index 1 of the network, with its own SOC and current.
        state.networkIndex = 1;
        state.soc = 75f;
        state.current = -11.9f;
        network(device.getState());
        network(state);
        // The second device shares the first one's configuration and SD records; it is stopped in
        // the finally block even when an assertion fails.
        BmsDevice other = new BmsDevice(OTHER_NAME, OTHER_MAC, state, device.getConfiguration(), device.getSdRecords()).startBle();
        try {
            // the owning company's admin may use every BMS
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("default_connection_type", "Bluetooth").commit();
            // First launch is marked done and a device name is set, so signing in opens the main
            // screen and connects.
            PrefUtils.setFirstTimeApplicationLaunched(RuntimeEnvironment.getApplication(), 0);
            PrefUtils.setBluetoothName(RuntimeEnvironment.getApplication(), BmsDevice.DEMO_NAME);
            MainActivity main = (MainActivity) signIn("admin@company.example", "<API_PASSWORD>", MainActivity.class);
            TextView soc = main.findViewById(R.id.textViewSoc);
            runUntil("the BMS's SOC", () -> "76".equals(soc.getText().toString()));

            // Index 3 is the battery network tab.
            main.mViewPager.setCurrentItem(3);
            discover(main, BmsDevice.DEMO_MAC, OTHER_MAC);
            RecyclerView batteries = main.findViewById(R.id.rv_batteryNetwork);
            // Waits for both rows and for the second battery's state to reach Reachable.
            runUntil("both batteries", () -> batteries.getChildCount() == 2
                    && "Reachable".equals(text(batteries, 1, R.id.tv_bluetoothState)));
            // Expected text per row in the order of ids: SOC, current, total voltage, name and
            // Bluetooth state.
            String[][] shown = {{"76", "-12.5", "26.4", BmsDevice.DEMO_NAME, "Connected"},
                    {"75", "-11.9", "26.3", OTHER_NAME, "Reachable"}};
            int[] ids = {R.id.tv_soc, R.id.tv_current, R.id.tv_totalVoltage, R.id.tv_macAddress, R.id.tv_bluetoothState};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < ids.length; j++) {
                    assertEquals(shown[i][j], text(batteries, i, ids[j]));
                }
            }
            // The connected row hides its connect button and shows success; the faulty row shows
            // its error icon.
            assertEquals(View.INVISIBLE, batteries.getChildAt(0).findViewById(R.id.iv_connectToBattery).getVisibility());
            assertEquals(View.VISIBLE, batteries.getChildAt(0).findViewById(R.id.iv_success).getVisibility());
            assertEquals(View.VISIBLE, batteries.getChildAt(1).findViewById(R.id.iv_error).getVisibility());
            RecyclerView.ViewHolder recycled = batteries.getAdapter().createViewHolder(batteries, 0);
            batteries.getAdapter().bindViewHolder(recycled, 1);
            // Binds the faulty battery and then the healthy one into the same holder, so the error
            // icon must be reset on each bind.
            batteries.getAdapter().bindViewHolder(recycled, 0); // a row that showed the faulty battery
            assertEquals(View.GONE, recycled.itemView.findViewById(R.id.iv_error).getVisibility());

            // Connecting to the second battery stores its name, and the dashboard then follows its
            // SOC.
            batteries.getChildAt(1).findViewById(R.id.iv_connectToBattery).performClick();
            assertEquals(OTHER_NAME, PrefUtils.getBluetoothName(main));
            runUntil("the other battery's SOC", () -> "75".equals(soc.getText().toString()));
        } finally {
            other.stop();
        }
    }

    // Open-circuit voltages in 0.1 V; events 0 healthy, 3 available, 4 online: the second battery has a fault
    private static void network(BmsDevice.State state) {
        // 264 and 263 tenths of a volt are shown as 26.4 and 26.3.
        state.networkOcVoltages = new int[]{264, 263};
        // Index 0 is false in the second row only, so only that battery is shown with an error.
        state.networkEvents = new boolean[][]{{true, false, false, true, true}, {false, false, false, true, true}};
    }

    // The host's Bluetooth discovery finds these devices
    private static void discover(MainActivity main, String... macAddresses) {
        // Started, then one found per MAC, then finished, as the platform's discovery reports
        // them.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (String macAddress : macAddresses) {
            main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)));
        }
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static String text(RecyclerView list, int position, int id) {
        // getChildAt counts laid-out children, which matches adapter positions only while every
        // row is on screen.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
