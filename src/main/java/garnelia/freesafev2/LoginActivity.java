/*
 * Collects a username and password, passes them to IonApiUtils.edisonAuthentication, and learns
 * the outcome from a local broadcast rather than a return value. The click listener hides the
 * login button behind a progress bar. The broadcast receiver is registered only between onResume
 * and onPause. On success it saves the credentials, initialises the application's BLE manager with
 * them and opens the first-launch or main screen. On failure it shows the message and restores the
 * button. Each onCreate also clears the cached user and the stored password, and requests runtime
 * permissions when any are missing.
 */
package garnelia.freesafev2;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import garnelia.freesafev2.first_launch.FirstLaunchActivity;
import garnelia.freesafev2.lib.utils.PermissionUtils;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import co.lanterel.android.ionbmsmanager.IonApiUtils;

public class LoginActivity extends BaseActivity {

    private TextView tv_forgotPassword;
    private Button bt_login;
    private EditText et_username;
    private EditText et_password;
    private ProgressBar pb_login;



    /**
     * Starts the screen with a plain intent and no request code, so the caller gets no result
     * back.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        bt_login = findViewById(R.id.bt_login);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        pb_login = findViewById(R.id.pb_login);
        tv_forgotPassword = findViewById(R.id.tv_forgotPassword);



        // Each creation wipes the cached user and the stored password, so nothing that reads them
        // sees an earlier session until a new login succeeds. Only the username survives and is
        // prefilled below.
        IonApiUtils.clearCachedUser(getApplicationContext());
        PrefUtils.setEdisonPassword(this, "");

        // Prefill happens only when a username was saved before. An empty stored value leaves the
        // field as inflated.
        if (!PrefUtils.getEdisonUsername(this).isEmpty())
        {
            et_username.setText(PrefUtils.getEdisonUsername(this));
        }

        addEventsListeners();
        checkPermission();
    }

    @Override
    protected void onResume() {
        // Registration here pairs with the unregister in onPause. Results are only received while
        // the screen is in the foreground.
        IntentFilter filterBms = new IntentFilter();
        filterBms.addAction(IonApiUtils.BROADCAST_RECEIVER_ION_API_FILTER);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(ionApiBroadcastReceiver, filterBms);
        super.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(ionApiBroadcastReceiver);
        super.onPause();
    }


    /**
     * The outcome is chosen by which extra key is present. The success key is checked first, and
     * intents with no extras are ignored.
     */
    private BroadcastReceiver ionApiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                if (bundle.containsKey(IonApiUtils.EXTRA_BMS_EDISON_AUTHENTICATION_SUCCEEDED))
                {
                    // The password is written only here, after success. The click handler stores
                    // just the username.
                    PrefUtils.setEdisonUsername(getApplicationContext(), et_username.getText().toString());
                    PrefUtils.setEdisonPassword(getApplicationContext(), et_password.getText().toString());

                    // set Ion SDK for bluetooth communication
                    ((IonApplication) getApplicationContext()).ionBleManager.init(getApplicationContext(), PrefUtils.getEdisonUsername(getApplicationContext()), PrefUtils.getEdisonPassword(getApplicationContext()));

                    // A stored flag value of 1 routes to the first-launch flow. Any other value
                    // goes straight to the main screen.
                    if(PrefUtils.getFirstTimeApplicationLaunched(LoginActivity.this) == 1){
                       FirstLaunchActivity.launch(LoginActivity.this);
                    }
                    else  MainActivity.launch(LoginActivity.this);
                }
                else if (bundle.containsKey(IonApiUtils.EXTRA_BMS_EDISON_AUTHENTICATION_FAILED))
                {
                    // The failure extra carries the message text itself. It is shown before the
                    // button is put back so the user can retry.
                    String message = intent.getStringExtra(IonApiUtils.EXTRA_BMS_EDISON_AUTHENTICATION_FAILED);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    pb_login.setVisibility(View.GONE);
                    bt_login.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * All permissions are requested in one call with request code 1 whenever PermissionUtils
     * reports any as missing. On Android 12 (S) and later it asks for Bluetooth scan and connect.
     * Older versions ask for fine and coarse location instead. Storage and camera are requested in
     * both cases.
     */
    private void checkPermission() {
        if (!PermissionUtils.areGlobalAppPermissionsGranted(this))
        {
            // if permissions where not already granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA}, 1);
            }
            else
            {
                // si il a deny l'une des permissions, on lance la popup
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA}, 1);
            }
        }
    }

    private void addEventsListeners() {

        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar replaces the button before validation, so both branches must
                // restore it. The empty-field branch does so at once; the request branch relies on
                // the failure broadcast.
                pb_login.setVisibility(View.VISIBLE);
                bt_login.setVisibility(View.GONE);
                if (!et_username.getText().toString().isEmpty() && !et_password.getText().toString().isEmpty()) {
                    PrefUtils.setEdisonUsername(getApplicationContext(), et_username.getText().toString());
                    // This call returns nothing. Its result arrives later through
                    // ionApiBroadcastReceiver.
                    IonApiUtils.edisonAuthentication(getApplicationContext(), et_username.getText().toString(), et_password.getText().toString());
                } else {
                    Toast.makeText(getApplicationContext(), R.string.login_information_missing, Toast.LENGTH_SHORT).show();
                    pb_login.setVisibility(View.GONE);
                    bt_login.setVisibility(View.VISIBLE);
                }
            }
        });

        tv_forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a fixed toast; no request is made.
                Toast.makeText(getApplicationContext(), "This feature is not available for now. Please contact your company admin to reset your password.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
