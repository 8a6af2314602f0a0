/*
 * Dialog button listener that copies a password field's text into
 * FirstLaunchActivity.UserPasswordOutput and then calls its CheckForPassword, in that order.
 */
package garnelia.freesafev2.first_launch;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
    final FirstLaunchActivity firstLaunchActivity;
    final EditText passwordInput;
    PasswordConfirmListener(FirstLaunchActivity activity, EditText editText){
        this.firstLaunchActivity = activity;
        this.passwordInput = editText;

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stored before the call, so the activity field already holds the text when
        // CheckForPassword runs.
        firstLaunchActivity.UserPasswordOutput = passwordInput.getText().toString();
        firstLaunchActivity.CheckForPassword();
    }
}
