// Stand-in for the support library's FragmentManager under its one-letter name: it carries the
// platform FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {
    final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }
}
