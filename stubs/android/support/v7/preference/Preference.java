// Stand-in for the support library's Preference: a platform Preference with the one-letter
// members that the settings page calls.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public interface c {
        boolean a(Preference preference, Object newValue);
    }

    public interface d {
        boolean a(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String C() {
        return getKey();
    }

    public void b(boolean enabled) {
        setEnabled(enabled);
    }

    public void a(boolean selectable) {
        setSelectable(selectable);
    }

    public void a(final d listener) {
        setOnPreferenceClickListener(preference -> listener.a(this));
    }
}
