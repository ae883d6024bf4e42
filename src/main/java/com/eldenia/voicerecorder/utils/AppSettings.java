/*
 * Holds app-wide settings in public static fields, loaded from the default SharedPreferences and
 * written back with synchronous commits. loadSettings fills the fields and stores first-run values
 * for language and first launch time. detectAudioSettings probes the microphone for working
 * encoding and sample-rate pairs and caches the lists. On first run, or when forced, it also
 * overwrites the stored format, sample rate and bitrate. The other methods keep counters and flags
 * in the same preferences, and RateAppDialog reads the rated and crashed flags.
 */
package com.eldenia.voicerecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.activity.MainActivity;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class AppSettings {
    /**
     * These fields keep Java defaults until loadSettings fills them, and every reader sees the
     * same process-wide copies.
     */
    public static String recordsSorting;
    public static int bitrate;
    public static int sampleRate;

    public static int audioFormat;
    public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    /**
     * Set by detectAudioSettings, either from a fresh probe or from the cached preference strings.
     */
    public static String supportedAudioFormats = ""; // space-separated, for example: 2 3 4
    public static String supportedSampleRates = ""; // space-separated, for example: 11025 44100

    public static String language;
    public static String theme;

    public static boolean addToSystemLibrary;
    public static boolean foldback;

    /**
     * Milliseconds since the epoch; a stored 0 means not yet recorded.
     */
    public static long firstLaunchDate;

    public static void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Numeric settings are stored as strings, so a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        bitrate = Integer.parseInt(prefs.getString("bitrate", "256"));
        audioFormat = Integer.parseInt(prefs.getString("format", String.valueOf(AudioFormat.ENCODING_PCM_16BIT)));
        sampleRate = Integer.parseInt(prefs.getString("sampleRate", String.valueOf(44100)));
        recordsSorting = prefs.getString("recordsSorting", "date");

        language = prefs.getString("language", null);
        // A missing language means first run: the device default is chosen and saved, so later
        // loads skip the lookup.
        if (language == null) {
            language = getDefaultLanguage(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("language", language);
            edit.commit();
        }

        theme = prefs.getString("theme", "light");

        // replace the stored "cz" language code with "cs"
        if ("cz".equals(language)) {
            language = "cs";
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("language", language);
            edit.commit();
        }

        addToSystemLibrary = prefs.getBoolean("addToSystemLibrary", false);
        foldback = prefs.getBoolean("foldback", false);

        firstLaunchDate = prefs.getLong("firstLaunchDate", 0);
        if (firstLaunchDate == 0) {
            SharedPreferences.Editor edit = prefs.edit();
            firstLaunchDate = new Date().getTime();
            edit.putLong("firstLaunchDate", firstLaunchDate);
            edit.commit();
        }
    }

    /**
     * Returns the device locale's language when the languageValues resource array lists it,
     * otherwise "en".
     */
    public static String getDefaultLanguage(Context context) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        String result = "en";

        String[] languages = context.getResources().getStringArray(R.array.languageValues);
        for (String language : languages) {
            if (language.equals(deviceLanguage)) {
                result = deviceLanguage;
            }
        }

        return result;
    }

    public static long incrementRecordCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing counter starts at 1, and the value before the increment is returned, so the
        // first call returns 1 and stores 2.
        long counter = prefs.getLong("recordCounter", 1);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("recordCounter", counter + 1);
        edit.commit();
        return counter;
    }

    public static long incrementCompletedRecordCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same scheme on a separate key; the tenth call returns 10, one of the counts
        // maybeShowRateDialog reacts to.
        long counter = prefs.getLong("completedRecordCounter", 1);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("completedRecordCounter", counter + 1);
        edit.commit();
        return counter;
    }

    public static void detectAudioSettings(Context context, boolean force) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean defaultSettingsSaved = prefs.getBoolean("defaultSettingsSaved", false);
        // Probing runs when forced or while defaultSettingsSaved is false, and that flag is
        // written only after a successful probe.
        if (force || !defaultSettingsSaved) {

            // The format set keeps probe order, so 16-bit PCM comes first when it works; the
            // sample-rate set sorts in ascending order.
            Set<Integer> tmpSupportedAudioFormats = new LinkedHashSet<Integer>();
            Set<Integer> tmpSupportedSampleRates = new TreeSet<Integer>();

            int[] possibleAudioFormats = {AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT,
                    AudioFormat.ENCODING_PCM_FLOAT};
            int[] possibleSampleRates = {48000, 47250, 44100, 44056, 37800, 32000, 22050, 16000, 11025, 8000};

            // -1 means no pair has been found yet; the first success becomes the saved default,
            // i.e. the first working format at its highest working rate.
            int firstSupportedAudioFormat = -1;
            int firstSupportedSampleRate = -1;

            // probe every format / sample rate pair by briefly starting a recorder
            for (int i = 0; i < possibleAudioFormats.length; i++) {
                int possibleAudioFormat = possibleAudioFormats[i];
                for (int j = 0; j < possibleSampleRates.length; j++) {
                    int possibleSampleRate = possibleSampleRates[j];

                    // getMinBufferSize returns a negative error code for unsupported combinations,
                    // and the check below skips those without creating a recorder.
                    int bufferSize = AudioRecord.getMinBufferSize(possibleSampleRate, channelConfig, possibleAudioFormat);

                    if (bufferSize > 0) {
                        try {
                            AudioRecord recorder = new AudioRecord(
                                    MediaRecorder.AudioSource.MIC, possibleSampleRate, channelConfig, possibleAudioFormat, bufferSize * 2);

                            // The recorder is released right after the probe, even when it fails
                            // to start, so the microphone is free for the next pair and for real
                            // recording.
                            try {
                                recorder.startRecording();
                                recorder.stop();
                            } finally {
                                recorder.release();
                            }

                            // Reached only when start and stop did not throw; an exception from
                            // them still passes through the finally release and reaches the
                            // catches, leaving this pair out.
                            tmpSupportedAudioFormats.add(possibleAudioFormat);
                            tmpSupportedSampleRates.add(possibleSampleRate);
                            if (firstSupportedAudioFormat == -1) {
                                firstSupportedAudioFormat = possibleAudioFormat;
                                firstSupportedSampleRate = possibleSampleRate;
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Built even when nothing worked, in which case both strings are empty.
            supportedAudioFormats = TextUtils.join(" ", tmpSupportedAudioFormats);
            supportedSampleRates = TextUtils.join(" ", tmpSupportedSampleRates);
            if (firstSupportedAudioFormat != -1) {
                // Success replaces the user's format, sample rate and bitrate with the detected
                // defaults, forced re-probes included.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("defaultSettingsSaved", true);
                edit.putString("supportedAudioFormats", supportedAudioFormats);
                edit.putString("supportedSampleRates", supportedSampleRates);
                edit.putString("format", String.valueOf(firstSupportedAudioFormat));
                edit.putString("sampleRate", String.valueOf(firstSupportedSampleRate));
                edit.putString("bitrate", "256");
                edit.commit();
            } else {
                // With no working pair the crash flag is set, which also stops RateAppDialog from
                // prompting, and defaultSettingsSaved stays false so the next call probes again.
                AppSettings.markAppCrashed(context);
                CrashReporter.logException(new Exception("Default audio settings are not defined"));
            }
        } else {
            // Restores the cached lists without opening the microphone.
            supportedAudioFormats = prefs.getString("supportedAudioFormats", "");
            supportedSampleRates = prefs.getString("supportedSampleRates", "");
        }
    }

    public static void checkVersionUpgrade(MainActivity context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing entry defaults to the current version code, which counts as no change;
            // onVersionChanged runs and the new code is stored only when the stored code differs.
            int previousVersion = prefs.getInt("previousVersionNumber", currentVersion);
            if (currentVersion != previousVersion) {
                onVersionChanged(previousVersion, currentVersion);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("previousVersionNumber", currentVersion);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, and preferences stay unchanged.
            e.printStackTrace();
        }
    }

    private static void onVersionChanged(int previousVersion, int currentVersion) {
    }

    /**
     * Writes true synchronously; detectAudioSettings calls this when no audio pair works, and
     * isAppCrashed reads the flag back with false as the default.
     */
    public static void markAppCrashed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("appCrashed", true);
        edit.commit();
    }

    public static boolean isAppCrashed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("appCrashed", false);
    }

    /**
     * Called from the rate dialog's yes button; once this is set, isAppRated returns true and
     * maybeShowRateDialog stops prompting.
     */
    public static void markAppRated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("appRated", true);
        edit.commit();
    }

    public static boolean isAppRated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("appRated", false);
    }
}
