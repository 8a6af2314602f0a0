/*
 * Checks Battery's derived values: network totals for each network mode, the ×100 scaling in a
 * BatteryEvent snapshot, MAC addresses joined from two word lists, and the naming and typing of
 * temperature sensors before and after a module mask. The network helper builds a three-battery
 * network whose numbers make every total easy to work out by hand.
 */
package co.lanterel.android.ionbmsmanager;

import co.lanterel.android.ionbmsmanager.Battery.BatteryNetworkMode;
import co.lanterel.android.ionbmsmanager.data.model.BatteryEvent;
import co.lanterel.android.ionbmsmanager.data.model.TemperatureSensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BatteryTest {

    /**
     * Index list for updates that touch all three batteries of the helper's network.
     */
    private static final List<Integer> ALL = Arrays.asList(0, 1, 2);

    /**
     * Each list is initialized to three entries before it is updated; the values sum to 210 for
     * SOC, 26 for current and 156000 for open-circuit voltage.
     */
    private static Battery network(BatteryNetworkMode mode) {
        Battery battery = new Battery();
        battery.setBatteryNetworkMode(mode);
        battery.setMaxCurrent(150);
        battery.initializeBatteryNetworkSocs(3);
        battery.updateBatteryNetworkSocs(ALL, Arrays.asList(80, 60, 70));
        battery.initializeBatteryNetworkCurrents(3);
        battery.updateBatteryNetworkCurrents(ALL, Arrays.asList(10.5f, 20f, -4.5f));
        battery.initializeBatteryNetworkOcVoltages(3);
        battery.updateBatteryNetworkOcVoltages(ALL, Arrays.asList(52000, 51000, 53000));
        return battery;
    }

    @Test
    public void networkTotalsFollowTheMode() {
        // Parallel: mean SOC, summed currents, mean voltage, twice the max current
        for (BatteryNetworkMode mode : Arrays.asList(BatteryNetworkMode.CO_DEP_DUAL_PARA,
                BatteryNetworkMode.FLEXIBLE_DUAL_PARA, BatteryNetworkMode.EXTENDED_PARA)) {
            Battery battery = network(mode);
            // (80 + 60 + 70) / 3 = 70, 10.5 + 20 - 4.5 = 26, (52000 + 51000 + 53000) / 3 = 52000,
            // and 2 × 150 = 300.
            assertEquals(mode.name(), 70, battery.getBatteryNetworkSoc());
            assertEquals(mode.name(), 26f, battery.getBatteryNetworkCurrent(), 1e-4);
            assertEquals(mode.name(), 52000, battery.getBatteryNetworkOcVoltage());
            assertEquals(mode.name(), 300, battery.getBatteryNetworkMaxCurrent());
        }
        // Series: weakest SOC, mean current, summed voltage, one battery's max current
        Battery series = network(BatteryNetworkMode.DYNAMIC_SERIALIZATION);
        // The lowest SOC is 60, 26 / 3 ≈ 8.667, 52000 + 51000 + 53000 = 156000, and the max
        // current stays 150.
        assertEquals(60, series.getBatteryNetworkSoc());
        assertEquals(26f / 3, series.getBatteryNetworkCurrent(), 1e-4);
        assertEquals(156000, series.getBatteryNetworkOcVoltage());
        assertEquals(150, series.getBatteryNetworkMaxCurrent());
        // No network
        Battery alone = network(BatteryNetworkMode.NO_BATTERY_NETWORK);
        // Without a network, SOC and max current are 0 even though the lists hold values.
        assertEquals(0, alone.getBatteryNetworkSoc());
        assertEquals(0, alone.getBatteryNetworkMaxCurrent());
        // Nothing received yet
        Battery empty = new Battery();
        empty.setBatteryNetworkMode(BatteryNetworkMode.EXTENDED_PARA);
        // With no lists initialized, -1 marks each total as unknown rather than 0.
        assertEquals(-1, empty.getBatteryNetworkSoc());
        assertEquals(-1f, empty.getBatteryNetworkCurrent(), 0);
        assertEquals(-1, empty.getBatteryNetworkOcVoltage());
    }

    @Test
    public void aSnapshotSendsSocAndSohTimesAHundred() {
        Battery battery = new Battery();
        battery.setSoc(87.5f);
        battery.setSoh(99.25f);
        BatteryEvent snapshot = new BatteryEvent(battery);
        // 87.5 × 100 = 8750 and 99.25 × 100 = 9925, so two decimals survive as whole numbers.
        assertEquals(8750, (int) snapshot.getSoc());
        assertEquals(9925, (int) snapshot.getSoh());
    }

    @Test
    public void macAddressesJoinTheHighWordAndTheLowWordTopHalf() {
        Battery battery = new Battery();
        battery.initializeBatteryNetworkHMacAddresses(2);
        // 0xA41EC011 is above the largest positive int and is negative in Java, so the expected A4
        // checks that the sign bit is still printed as a plain byte.
        battery.updateBatteryNetworkHMacAddresses(Arrays.asList(0, 1), Arrays.asList(0x001EC011, 0xA41EC011));
        battery.initializeBatteryNetworkLMacAddresses(2);
        // Only the top 16 bits of the low word are used: 0x22330000 gives 22:33 and 0x4455ABCD
        // gives 44:55, dropping ABCD.
        battery.updateBatteryNetworkLMacAddresses(Arrays.asList(0, 1), Arrays.asList(0x22330000, 0x4455ABCD));
        assertEquals(Arrays.asList("00:1E:C0:11:22:33", "A4:1E:C0:11:44:55"), battery.getBatteryNetworkMacAddresses());
        // Halves of different lengths give no address
        battery.initializeBatteryNetworkLMacAddresses(1);
        assertTrue(battery.getBatteryNetworkMacAddresses().isEmpty());
    }

    @Test
    public void temperaturesAreOrganisedByModule() {
        Battery battery = new Battery();
        battery.initializeTemperatures(6);
        // Before the mask: every third sensor is a BMS internal one, the first is active
        assertEquals("Sensor 1", battery.getTemperatureSensors().get(0).getTitle());
        assertEquals("BMS Internal 1", battery.getTemperatureSensors().get(5).getTitle());
        // Type 1 marks an internal sensor, and index 2 is the third of the six sensors.
        assertEquals(1, battery.getTemperatureSensors().get(2).getType());
        // == checks that it is the very same object, not an equal copy.
        assertTrue(battery.getActiveTemperature() == battery.getTemperatureSensors().get(0));

        // The mask: each module lists its external sensors, then its internal one
        battery.organizeTemperatures(Arrays.asList(0, 1, 2, 3, 4, 5), Arrays.asList(0, 0, 1, 0, 0, 1));
        String[] titles = {"(1) BMS External 1", "(1) BMS External 2", "(1) BMS Internal",
                "(2) BMS External 1", "(2) BMS External 2", "(2) BMS Internal"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], battery.getTemperatureSensors().get(i).getTitle());
        }
        assertEquals(2, battery.getSlaveNumber());
        assertEquals(Arrays.asList(0, 0, 1, 0, 0, 1), battery.getTemperatureSensorsType());
        // Index 3 opens the second module with an external sensor, so its type is 0.
        assertEquals(0, battery.getTemperatureSensors().get(3).getType());

        // The sensor picked as active is the one shown, in °C or °F
        for (TemperatureSensor sensor : battery.getTemperatureSensors()) sensor.setActive(false);
        battery.getTemperatureSensors().get(4).setActive(true);
        // The raw value is in tenths of a degree: 250 gives 25 °C, and 25 × 9 / 5 + 32 = 77 °F.
        battery.updateTemperatures(Collections.singletonList(4), Collections.singletonList(250f));
        assertEquals(25f, battery.getActiveTemperature().getTemperature("°C"), 1e-4);
        assertEquals(77f, battery.getActiveTemperature().getTemperature("°F"), 1e-4);
    }
}
