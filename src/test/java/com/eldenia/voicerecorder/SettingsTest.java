/*
 * Covers the settings page: audio lists filled from the stored probe result and locked while
 * recording, choices applied at once, confirmations before resetting audio settings or deleting
 * all recordings, adding and removing recordings in the system media library, outward links handed
 * to other apps, and the rate prompt. answer presses a button on the latest dialog and idles, and
 * started unwraps a chooser so the assertions see the intent inside.
 */
package com.eldenia.voicerecorder;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.utils.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Settings that must not respond to taps while a recording runs.
     */
    private static final String[] LOCKED = {"bitrate", "format", "sampleRate", "resetAudioSettings", "language", "foldback"};

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Some links go out through a chooser; the inner intent carries the action and data being
        // checked.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void audioListsHoldTheProbeAndLockWhileRecording() throws Exception {
        launch();
        // The entries come from the probed formats, not a fixed list.
        assertArrayEquals(new CharSequence[]{"PCM 16 bit", "PCM float"}, ((ListPreference) settings().findPreference("format")).getEntries());
        assertEquals(10, ((ListPreference) settings().findPreference("sampleRate")).getEntries().length);

        startRecording();
        showPage(2);
        for (String key : LOCKED) {
            assertFalse(key, tapSetting(key));
        }
        stopRecording();
        // Leaving and returning to the settings page lets it refresh the locked items after
        // recording stops.
        showPage(0);
        showPage(2);
        assertTrue(tapSetting("bitrate"));

        // With only one supported format stored, the format choice is disabled after relaunch.
        prefs().edit().putString("supportedAudioFormats", "2").commit();
        launch();
        assertFalse(settings().findPreference("format").isEnabled());
    }

    @Test
    public void chosenBitrateThemeAndLanguageApplyAtOnce() {
        launch();
        showPage(2);
        // Bitrate choice 3 is 128 kb/s and reaches both AppSettings and the record page's status
        // line without a restart.
        choose("bitrate", 3);
        assertEquals(128, AppSettings.bitrate);
        showPage(0);
        assertTrue(text(R.id.status).startsWith("128 kb/s"));

        showPage(2);
        choose("theme", 1);
        // Changing the theme recreates the activity, so the test must take the new instance from
        // the controller.
        activity = controller.get();
        assertEquals(R.style.AppTheme_Dark, activity.getThemeResId());
        choose("language", 1);
        activity = controller.get();
        // Pager titles and buttons are in the second language right away.
        assertEquals("Nahrávání", ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getPageTitle(0));
        assertEquals("Nahrát", text(R.id.rec_button));
    }

    @Test
    public void resetAndRemoveAllAskFirst() throws Exception {
        Host.addRecording("one", 1000, 1600000000000L);
        launch();
        // The preference is written directly; AppSettings follows it, as the 8000 read after
        // cancelling shows.
        prefs().edit().putString("sampleRate", "8000").commit();
        tapSetting("resetAudioSettings");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(8000, AppSettings.sampleRate);
        tapSetting("resetAudioSettings");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming restores the default sample rate of 48000.
        assertEquals(48000, AppSettings.sampleRate);
        assertTrue(toasted(R.string.default_audio_settings_applied));

        tapSetting("removeAllRecords");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new File(StoragePaths.recordsDir).list().length);
        tapSetting("removeAllRecords");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirmed removal empties the folder and the list together.
        assertEquals(0, new File(StoragePaths.recordsDir).list().length);
        assertEquals(0, ((ListView) activity.findViewById(R.id.records_list)).getAdapter().getCount());
    }

    @Test
    public void systemLibraryGetsEveryRecordingOrNone() throws Exception {
        File old = Host.addRecording("old", 1000, 1600000000000L);
        launch();
        tapSetting("addToSystemLibrary");
        // Turning the setting on hands each existing recording to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(old.getAbsolutePath()));
        startRecording();
        // A new recording is scanned as soon as it starts, checked here before stop.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recording(1).getAbsolutePath()));
        stopRecording();

        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, "old.mp3");
        Uri item = activity.getContentResolver().insert(audio, row);
        File listed;
        // The DATA column holds the path the provider assigned to the inserted row.
        try (Cursor cursor = activity.getContentResolver().query(item, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            listed = new File(cursor.getString(0));
        }
        // The library lists a file of the records folder, at the path it chose.
        StoragePaths.recordsDir = listed.getParent();
        listed.getParentFile().mkdirs();
        listed.createNewFile();
        tapSetting("addToSystemLibrary");
        try (Cursor cursor = activity.getContentResolver().query(audio, null, null, null, null)) {
            // The second tap turns the setting off and removes the library rows for files in the
            // records folder, leaving none.
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void linksHandIntentsToTheSystem() throws Exception {
        launch();
        // Without an app that views folders, the entry is disabled.
        assertFalse(settings().findPreference("openRecordsFolder").isEnabled());
        ComponentName files = new ComponentName("org.example.files", "org.example.files.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter folders = new IntentFilter(Intent.ACTION_VIEW);
        folders.addCategory(Intent.CATEGORY_DEFAULT);
        folders.addDataType("resource/folder");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(files, folders);
        // Relaunching builds the settings again with the folder handler registered.
        launch();
        tapSetting("openRecordsFolder");
        // The folder intent's data is the folder path parsed as a Uri.
        assertEquals(Uri.parse(StoragePaths.recordsDir), started().getData());

        tapSetting("developerPage");
        assertEquals("market://search?q=pub:Eldenia", started().getDataString());
        tapSetting("privacyPolicy");
        assertEquals("https://sites.google.com/view/sample-apps/privacy-policy", started().getDataString());
        tapSetting("contactDeveloper");
        assertEquals("mailto:developer@example.com", started().getDataString());
        tapSetting("translationRequest");
        Intent translation = started();
        // The translation request goes out as SENDTO with a subject ending in the request text.
        assertEquals(Intent.ACTION_SENDTO, translation.getAction());
        assertTrue(translation.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Help with translation"));
    }

    @Test
    public void ratePromptAtMilestonesUntilRatedOrCrashed() throws Exception {
        prefs().edit().putLong("completedRecordCounter", 10).commit();
        launch();
        // With the counter at 10 beforehand, finishing a recording shows the rate dialog.
        startRecording();
        stopRecording();
        assertEquals(activity.getString(R.string.rate_app_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.eldenia.voicerecorder", started().getDataString());
        // Accepting opens the store page and marks the app rated.
        assertTrue(AppSettings.isAppRated(activity));

        // Clearing the last dialog makes a later null mean no new prompt appeared.
        ShadowAlertDialog.reset();
        prefs().edit().putBoolean("appRated", false).commit();
        startRecording();
        stopRecording();
        // Right after a prompt, the next recording brings none even though the rated flag was
        // cleared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().putLong("completedRecordCounter", 20).putBoolean("appRated", true).commit();
        startRecording();
        stopRecording();
        // A rated app gets no prompt with the counter at 20.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs().edit().putLong("completedRecordCounter", 30).putBoolean("appRated", false).putBoolean("appCrashed", true).commit();
        startRecording();
        stopRecording();
        // A crash mark suppresses the prompt at 30 as well.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MainActivity.recorder.isRecording());
    }
}
