/*
 * Screen that shows the preference tree from R.xml.preferences in a platform PreferenceFragment
 * filling the content area. The values it edits are the ones PrefUtils reads.
 */
package garnelia.freesafev2.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import garnelia.freesafev2.BaseActivity;
import garnelia.freesafev2.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation. After recreation, the fragment manager restores the
        // existing fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
