/*
 * Stand-in for android.support.v4.preference.SwitchPreference, from a library that is not served:
 * the platform switch preference under the name that the preference XML and the settings
 * fragments use.
 */
package android.support.v4.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context) {
        super(context);
    }
}
