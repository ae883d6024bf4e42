// Stand-in for the support library's FragmentActivity under its one-letter name: the platform
// Activity, whose fragment manager the pages use.
package android.support.v4.a;

import android.app.Activity;

public class j extends Activity {
}
