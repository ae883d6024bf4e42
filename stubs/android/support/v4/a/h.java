// Stand-in for the support library's DialogFragment under its one-letter name, on the platform
// DialogFragment.
package android.support.v4.a;

import android.app.DialogFragment;
import android.os.Bundle;

public class h extends DialogFragment {

    public void a(i target, int requestCode) {
        setTargetFragment(target, requestCode);
    }

    public void a(n fragmentManager, String tag) {
        show(fragmentManager.manager, tag);
    }

    public j k() {
        return (j) getActivity();
    }

    public Bundle g() {
        return getArguments();
    }

    public void g(Bundle args) {
        setArguments(args);
    }
}
