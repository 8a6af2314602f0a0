/*
 * Last page of the first-launch wizard. Its Finish button marks the wizard done, opens the main
 * screen and closes the wizard.
 */
package garnelia.freesafev2.first_launch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

public class FirstLaunchStep4Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the Layout
        View FourthScreen = inflater.inflate(R.layout.fragment_first_launch_step_4, container, false);

        FourthScreen.findViewById(R.id.buttonFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 replaces the default 1, so getFirstTimeApplicationLaunched no longer reports a
                // pending first launch. It is stored before MainActivity is launched.
                PrefUtils.setFirstTimeApplicationLaunched(getActivity(), 0);
                MainActivity.launch(getActivity());
                // Finishing the host activity takes the wizard off the back stack.
                getActivity().finish();
            }
        });

        return FourthScreen;
    }
}
