// Stand-in for the support library's DialogPreference: a click on it is handed to the settings
// fragment (f.b), which shows the dialog.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class DialogPreference extends Preference {

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
