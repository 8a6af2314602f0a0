/*
 * Lets an edit through only if the whole resulting text parses as a number within a range, and
 * otherwise drops it; the no-argument constructor disables the check.
 */
package garnelia.freesafev2.main.command_manager;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private boolean isEnabled = true;
    private int min, max;

    public InputFilterMinMax() {
        this.isEnabled = false;
    }

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!isEnabled) {
            return null;
        }
        try {
            // Rebuilds the text as it would be after the edit. With range 0 to 100 and "10" in the
            // field, typing "0" gives "100" and is kept, while typing "5" gives "105" and is
            // dropped. Text that does not parse, including an empty field, is rejected.
            float input = Float.parseFloat(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
            // Not a number: the input is rejected below
        }
        return "";
    }

    private boolean isInRange(float min, float max, float input) {
        // Accepts the bounds in either order.
        return max > min ? input >= min && input <= max : input >= max && input <= min;
    }
}
