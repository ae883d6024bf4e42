/*
 * A plain DialogPreference subclass that offers the constructor used by preference XML inflation
 * and adds no behavior.
 */
package com.eldenia.voicerecorder.ui;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class YesNoDialogPreference extends DialogPreference {

    public YesNoDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
