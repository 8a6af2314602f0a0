/*
 * Shows the static fragment_manager layout and has no behavior of its own; onCreateView inflates
 * it against the container without attaching it, and the fragment manager attaches it.
 */
package garnelia.freesafev2.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.R;

public class ManagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manager, container, false);
    }
}
