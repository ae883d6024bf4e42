package com.eldenia.voicerecorder.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.a.j;
import android.support.v4.a.n;
import android.support.v4.view.ViewPager;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.recorder.Mp3Recorder;
import com.eldenia.voicerecorder.recorder.RecordPlayer;
import com.eldenia.voicerecorder.ui.MainPagerAdapter;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.LoadRecordingsTask;

import java.util.Locale;

/**
 * The app's only screen: a pager with the recording page, the records list and the settings.
 * The recorder and the player are static, so they outlive the activity when it is recreated for a
 * theme or language change.
 */
public class MainActivity extends j {
    /**
     * Static so a recording or playback keeps running when the activity is recreated; every
     * instance shares these two.
     */
    public static Mp3Recorder recorder = new Mp3Recorder();
    public static RecordPlayer playback = new RecordPlayer();

    /**
     * Request code for the microphone request; it only has to be unique among this activity's
     * requests.
     */
    private static final int RECORD_AUDIO_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The probe runs first, so that the settings loaded next hold the format it chose.
        AppSettings.detectAudioSettings(this, false);
        // Loads after the probe, so the stored format wins over the probe's result only where the
        // settings say so.
        AppSettings.loadSettings(this);
        AppSettings.checkVersionUpgrade(this);
        // Theme and language must be in place before any view is inflated.
        setTheme(AppSettings.theme, false);
        setLanguage(AppSettings.language, false);
        // Called after setTheme and setLanguage, so the first inflation already sees both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // All three pages stay alive, so the recording page keeps its views and timers.
        pager.setOffscreenPageLimit(2);
        // The titles array gives one title per page, in page order.
        pager.setAdapter(new MainPagerAdapter(new n(getFragmentManager()),
                getResources().getStringArray(R.array.page_titles)));
    }

    /**
     * True when the microphone may be used; otherwise asks for it and the user taps record again.
     */
    public boolean canStartRecording() {
        // The user's answer arrives later, so this call never waits for it.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
        return false;
    }

    /**
     * Any value but "dark" gives the light theme.
     */
    public void setTheme(String theme, boolean recreate) {
        AppSettings.theme = theme;
        setTheme("dark".equals(theme) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        if (recreate) {
            // Recreation re-runs onCreate, which inflates the views again with the new theme.
            recreate();
        }
    }

    public void setLanguage(String language, boolean recreate) {
        AppSettings.language = language;
        Locale locale = new Locale(language);
        // This also changes the default for number and date formatting; formatDuration pins
        // Locale.US, so durations keep the same digits.
        Locale.setDefault(locale);
        Resources resources = getResources();
        // A copy, so the live configuration is not changed in place before updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (recreate) {
            recreate();
        }
    }

    /**
     * The list is only reloaded when the order changed, because sorting happens while the list
     * loads.
     */
    public static void applyPreferences(Activity activity, boolean sortChanged) {
        AppSettings.loadSettings(activity);
        if (sortChanged) {
            new LoadRecordingsTask().execute();
        }
    }
}
