// Stand-in for the support library's SwitchPreferenceCompat: the platform SwitchPreference with
// the one-letter members that the settings page calls.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreferenceCompat extends android.preference.SwitchPreference {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(boolean selectable) {
        setSelectable(selectable);
    }

    /**
     * The switch is a platform preference, not one of ours, so the listener is handed no
     * Preference; it gets the new value.
     */
    public void a(final Preference.c listener) {
        setOnPreferenceChangeListener((preference, newValue) -> listener.a(null, newValue));
    }
}
