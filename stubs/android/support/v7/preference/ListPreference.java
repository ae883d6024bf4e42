// Stand-in for the support library's ListPreference: the platform ListPreference with the
// one-letter members that the settings page calls.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(String[] entries) {
        setEntries(entries);
    }

    public void b(String[] entryValues) {
        setEntryValues(entryValues);
    }

    public void b(String value) {
        setValue(value);
    }

    public void b(boolean enabled) {
        setEnabled(enabled);
    }

    public void a(boolean selectable) {
        setSelectable(selectable);
    }
}
