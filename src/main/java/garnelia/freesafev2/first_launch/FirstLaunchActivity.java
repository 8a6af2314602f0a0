/*
 * Runs a first-launch wizard of four step fragments in a ViewPager, with four indicator dots
 * updated on each page selection. Reaching the last page with both the Bluetooth name and Wi-Fi
 * SSID fields of step 3 empty raises a dialog whose "No" button sends the user back to step 3.
 * Page selection is also gated on isAuthenticated, which CheckForPassword sets.
 * PasswordConfirmListener stores a typed password in UserPasswordOutput and then calls
 * CheckForPassword.
 */
package garnelia.freesafev2.first_launch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import garnelia.freesafev2.R;
import garnelia.freesafev2.main.SectionsPagerAdapter;

import java.util.ArrayList;

public class FirstLaunchActivity extends AppCompatActivity {

    public SectionsPagerAdapter mSectionsPagerAdapter;
    public ViewPager mViewPager;
    /**
     * The order matters: index 2 is cast to FirstLaunchStep3Fragment when the last page is
     * selected.
     */
    public ArrayList<Fragment> fragmentsList = new ArrayList<>();
    /**
     * Written by PasswordConfirmListener just before it calls CheckForPassword.
     */
    String UserPasswordOutput = "";
    private AlertDialog.Builder builderSaved;
    /**
     * While this is false, every page selection sends the pager back to page 0.
     */
    private boolean isAuthenticated = false;

    /**
     * Starts the wizard as a new activity on top of the calling one.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, FirstLaunchActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar is installed as the action bar and then hidden, so no action bar shows
        // during the wizard.
        getSupportActionBar().hide();

        fragmentsList.add(new FirstLaunchStep1Fragment());
        fragmentsList.add(new FirstLaunchStep2Fragment());
        fragmentsList.add(new FirstLaunchStep3Fragment());
        fragmentsList.add(new FirstLaunchStep4Fragment());


        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), fragmentsList);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // With four pages, a limit of 4 keeps every fragment's view alive, so step 3's text fields
        // still exist when page 3 is selected.
        mViewPager.setOffscreenPageLimit(4);

        // update the page indicator dots at the bottom of the screen
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The dots are looked up on each selection; position n fills dot n+1 and empties
                // the other three.
                ImageView imageViewDot1 = (ImageView) findViewById(R.id.imageViewDot1);
                ImageView imageViewDot2 = (ImageView) findViewById(R.id.imageViewDot2);
                ImageView imageViewDot3 = (ImageView) findViewById(R.id.imageViewDot3);
                ImageView imageViewDot4 = (ImageView) findViewById(R.id.imageViewDot4);
                switch (position) {
                    case 0:
                        imageViewDot1.setImageResource(R.drawable.circle_plain);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        imageViewDot4.setImageResource(R.drawable.circle_empty);
                        break;
                    case 1:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_plain);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        imageViewDot4.setImageResource(R.drawable.circle_empty);
                        break;
                    case 2:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_plain);
                        imageViewDot4.setImageResource(R.drawable.circle_empty);
                        break;
                    case 3:
                        imageViewDot1.setImageResource(R.drawable.circle_empty);
                        imageViewDot2.setImageResource(R.drawable.circle_empty);
                        imageViewDot3.setImageResource(R.drawable.circle_empty);
                        imageViewDot4.setImageResource(R.drawable.circle_plain);
                        break;
                }

                // Page 3 is the last one, and reaching it checks step 3's inputs.
                if (position == 3) {
                    try {
                        String BluetoothNameInput = ((FirstLaunchStep3Fragment)fragmentsList.get(2)).editTextBluetoothName.getText().toString();
                        String WifiSSIDInput = ((FirstLaunchStep3Fragment)fragmentsList.get(2)).editTextWifiSSID.getText().toString();

                        // The dialog appears only when both fields are empty; "Yes" just closes it
                        // and leaves the user on the last page.
                        if (BluetoothNameInput.equals("") && WifiSSIDInput.equals("")) {
                            new AlertDialog.Builder(FirstLaunchActivity.this)
                                    .setTitle("No Bluetooth device selected")
                                    .setMessage("Are you sure you don't want to specify them now ? You will be able to modify them in the application settings.")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Index 2 is the step 3 page that holds the two
                                            // fields.
                                            mViewPager.setCurrentItem(2);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    } catch (Exception ex) {
                    }
                }
                // Runs after the position-3 check, so an unauthenticated swipe to the last page
                // can still show the dialog before the pager is sent back to page 0.
                if (!isAuthenticated)
                {
                   mViewPager.setCurrentItem(0);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Called at the end of onCreate, so isAuthenticated is already true before any page can be
        // selected.
        CheckForPassword();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets isAuthenticated to true without reading UserPasswordOutput.
     */
    public void CheckForPassword() {
        isAuthenticated = true;
    }
}
