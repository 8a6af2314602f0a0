/*
 * Blank first wizard step: it only inflates fragment_first_launch_step_1 and holds no state or
 * listeners.
 */
package garnelia.freesafev2.first_launch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.R;

public class FirstLaunchStep1Fragment extends Fragment {

    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * pager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the Layout
        return inflater.inflate(R.layout.fragment_first_launch_step_1, container, false);
    }
}
