/*
 * Checks the first launch: the pager's three titled pages, the starting state of the record
 * controls, the status line built from the probed audio pair and the 1 GiB free that Host.setUp
 * registers (about 1.07 × 10^9 bytes, shown as 1.1 GB), and the stored probe results and version
 * number. A second launch then shows that a stored sample-rate list is read back as it stands.
 */
package com.eldenia.voicerecorder;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.eldenia.voicerecorder.utils.AppSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnThreePagesAfterProbingOnceAndCheckingTheVersion() {
        prefs().edit().putInt("previousVersionNumber", 0).commit();
        launch();
        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("Record", pages.getPageTitle(0));
        assertEquals("Recordings", pages.getPageTitle(1));
        assertEquals("Settings", pages.getPageTitle(2));
        assertTrue(shown(R.id.rec_button) && enabled(R.id.rec_button));
        assertFalse(enabled(R.id.stop_button) || enabled(R.id.play_button));
        // The probe's first working pair is what the status line shows.
        assertTrue(text(R.id.status), text(R.id.status).startsWith("256 kb/s (48 kHz) Free: 1.1 GB"));
        // 2 and 4 are the AudioFormat codes for 16-bit and float PCM, the formats the probe kept.
        assertEquals("2 4", prefs().getString("supportedAudioFormats", null));
        assertEquals(1, prefs().getInt("previousVersionNumber", 0));

        prefs().edit().putString("supportedSampleRates", "8000").commit();
        launch();
        assertEquals("8000", AppSettings.supportedSampleRates);
    }
}
