/*
 * Third page of the first-launch wizard, with text fields for the Bluetooth name and the Wi-Fi
 * SSID. Each field is bound to a default shared preference. It is filled from its key when the
 * view is created, and every edit is saved straight back. There is no separate save step, and
 * PrefUtils.getBluetoothName and getWifiSsid see the values right away.
 */
package garnelia.freesafev2.first_launch;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.R;

public class FirstLaunchStep3Fragment extends Fragment {

    public EditText editTextBluetoothName;
    public EditText editTextWifiSSID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the Layout
        View ThirdScreen = inflater.inflate(R.layout.fragment_first_launch_step_3, container, false);

        editTextBluetoothName = (EditText) ThirdScreen.findViewById(R.id.editTextBluetoothName);
        editTextWifiSSID = (EditText) ThirdScreen.findViewById(R.id.editTextWifiSSID);

        keepInSettings(editTextBluetoothName, "bluetooth_name");
        keepInSettings(editTextWifiSSID, "wifi_ssid");

        return ThirdScreen;
    }

    // Show the setting and write every change back to it
    private void keepInSettings(EditText editText, final String key) {
        // setText runs before the watcher is attached, so loading the stored value does not write
        // it back. A missing key shows as an empty field.
        editText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, ""));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves once per keystroke with apply(), which updates memory at once and disk in
                // the background, so the last edit wins. getActivity() is read at that moment,
                // while the fragment is attached.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(key, s.toString()).apply();
            }
        });
    }
}
