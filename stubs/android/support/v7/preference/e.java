// Stand-in for the support library's PreferenceDialogFragmentCompat under its one-letter name: a
// yes/no dialog for the preference whose key is in the "key" argument, answered through j().
package android.support.v7.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.a.h;

public abstract class e extends h {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Preference preference = ((f) getTargetFragment()).a((CharSequence) g().getString("key"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(preference.getTitle())
                .setMessage(preference.getSummary())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> j(true))
                .setNegativeButton(android.R.string.no, (dialog, which) -> j(false))
                .create();
    }

    /**
     * Cancelling calls no j(false) here, unlike the support class.
     */
    public abstract void j(boolean positiveResult);
}
