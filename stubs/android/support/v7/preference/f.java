// Stand-in for the support library's PreferenceFragmentCompat under its one-letter name, on the
// platform PreferenceFragment that i rests on. a() and ab() give the fragment itself, which finds
// preferences (a(CharSequence)) and their shared preferences (I()).
package android.support.v7.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.a.i;

public abstract class f extends i {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
        // rootKey is always null here, while the support class takes it from the fragment's
        // arguments.
        a(savedInstanceState, null);
    }

    public void a(Bundle savedInstanceState) {
    }

    public abstract void a(Bundle savedInstanceState, String rootKey);

    public void e(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    public f a() {
        return this;
    }

    public f ab() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends android.preference.Preference> T a(CharSequence key) {
        return (T) findPreference(key);
    }

    public SharedPreferences I() {
        return getPreferenceManager().getSharedPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, android.preference.Preference preference) {
        if (preference instanceof DialogPreference) {
            b((Preference) preference);
            return true;
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    public void b(Preference preference) {
    }
}
