/*
 * Hands out a new RecordingFragment, RecordsFragment or SettingsFragment for positions 0, 1 and 2,
 * with titles read from the array given at construction; b() is fixed at 3 to match.
 */
package com.eldenia.voicerecorder.ui;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.r;

public class MainPagerAdapter extends r {
    private String[] titles;

    public MainPagerAdapter(n fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int b() {
        return 3;
    }

    @Override
    public i a(int position) {
        // Positions outside 0 to 2 skip every case and return null.
        i frag = null;

        switch (position){
            case 0:
                frag = new RecordingFragment();
                break;
            case 1:
                frag = new RecordsFragment();
                break;
            case 2:
                frag = new SettingsFragment();
                break;
        }

        return frag;
    }

    @Override
    public CharSequence c(int position) {
        return titles[position];
    }
}
