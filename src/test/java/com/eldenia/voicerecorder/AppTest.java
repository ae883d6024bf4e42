/*
 * Base for Robolectric tests that drive MainActivity through its views. Before each test Host is
 * set up and the microphone granted; after it Host is torn down. launch builds the activity, and
 * the helpers click views, advance the main looper, read view state, tap settings and name
 * recording files. Helpers that act on views call idle, so posted work runs before the test checks
 * anything.
 */
package com.eldenia.voicerecorder;

import android.Manifest;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.ui.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, on a host that granted the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        Host.setUp();
        // With the permission granted, canStartRecording returns true, so tapping rec starts at
        // once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDownHost() {
        Host.tearDown();
    }

    protected void launch() {
        // setup() takes the activity through create, start and resume, so the pager and its pages
        // exist afterward.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        idle();
    }

    protected static void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks due in that time, such as
        // messages the recorder thread has posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean toasted(int stringId) {
        // Only the latest toast counts; an earlier one with the same text does not.
        return activity.getString(stringId).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Taps rec and waits until the recorder reports that it records. */
    protected void startRecording() throws InterruptedException {
        click(R.id.rec_button);
        Host.waitFor(() -> shown(R.id.pause_button));
    }

    protected void stopRecording() throws InterruptedException {
        click(R.id.stop_button);
        Host.waitFor(() -> shown(R.id.rec_button));
    }

    protected SettingsFragment settings() {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return (SettingsFragment) fragment;
            }
        }
        // Throwing AssertionError makes a missing settings page fail the test.
        throw new AssertionError("no settings page");
    }

    /** Taps the setting as a user would; false when it takes no tap. */
    protected boolean tapSetting(String key) {
        Preference preference = settings().findPreference(key);
        // Tappability is read before the click, and the click happens either way, so a test can
        // check that a disabled setting ignores it.
        boolean tappable = preference.isEnabled() && preference.isSelectable();
        preference.performClick(settings().getPreferenceScreen());
        idle();
        return tappable;
    }

    /** Picks the entry at index in a list setting's dialog. */
    protected void choose(String key, int index) {
        tapSetting(key);
        // Takes the most recently shown dialog, the one the tap just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    protected File recording(int number) {
        // Built in the records folder from the record_file_name string, a space, the number and
        // ".mp3"; number 2 gives "<that string> 2.mp3".
        return new File(StoragePaths.recordsDir,
                activity.getString(R.string.record_file_name) + " " + number + ".mp3");
    }
}
