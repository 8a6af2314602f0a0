package co.lanterel.android.ionbmsmanager;

/**
 * A Bluetooth LE device found by a scan
 */
public class BleDevice {
    private String address;
    private String name;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
