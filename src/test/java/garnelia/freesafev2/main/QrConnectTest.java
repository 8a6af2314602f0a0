/*
 * Robolectric tests of connecting by QR code from the dashboard. scan() clicks the QR button,
 * checks that the scanner was started for a result, and hands back an OK result carrying a serial
 * number. A known serial stores the matching device as the Bluetooth name and connects; an unknown
 * one shows a toast and leaves the name empty.
 */
package garnelia.freesafev2.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.scanner.ScannerActivity;
import garnelia.freesafev2.lib.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrConnectTest extends AppTestSupport {
    @Test
    public void connectsToTheScannedBattery() {
        // With no device name, the platform's whitelist check refuses the connection, and its
        // toast is awaited before scanning.
        MainActivity main = openMainScreen("Bluetooth", "");
        runUntil("the whitelist answer", () -> ShadowToast.showedToast("This BMS is not allowed for your account"));
        scan(main, "SN-0001");
        TextView soc = main.findViewById(R.id.textViewSoc);
        runUntil("the scanned battery's SOC", () -> "76".equals(soc.getText().toString()));
        // Serial SN-0001 resolves to the demo device, whose MAC is then stored as the Bluetooth
        // name.
        assertEquals(BmsDevice.DEMO_MAC, PrefUtils.getBluetoothName(main));
    }

    @Test
    public void unknownSerialNumber() {
        MainActivity main = openMainScreen("Demo", "");
        scan(main, "SN-9999");
        runUntil("the toast", () -> ShadowToast.showedToast("No BMS found for this serial number"));
        assertEquals("", PrefUtils.getBluetoothName(main));
    }

    // The dashboard's QR button opens the scanner, which reads this serial number
    private static void scan(MainActivity main, String serialNumber) {
        main.findViewById(R.id.imageViewQrCode).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The result below is delivered under request code 300; the main screen answers to that
        // code.
        assertEquals(300, scanner.requestCode);
        Intent result = new Intent().putExtra(ScannerActivity.EXTRA_SCANNER_BARCODE_CONTENT, serialNumber);
        // Robolectric does not run the scanner, so its OK result with the barcode extra is handed
        // to the main screen directly.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, result);
    }
}
