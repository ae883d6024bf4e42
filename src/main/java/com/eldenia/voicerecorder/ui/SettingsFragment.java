/*
 * Sets up the settings screen from R.xml.settings, rebuilding the format and sample-rate lists
 * from space-separated codes in AppSettings. It attaches listeners that open the records folder,
 * call StoreLauncher and MailUtils helpers, and call FileUtils scanAllRecordings or
 * removeAllFromLibrary. Each time the fragment is reported visible, the audio and language entries
 * are passed a flag that is false while MainActivity.recorder is recording. Between s() and t() it
 * listens to shared-preference changes, switching theme or language through MainActivity, or else
 * reapplying preferences and passing the current AppSettings audio values to b() on the three
 * audio lists. The reset and remove-all keys open ResetConfirmDialog instead of going to super.b.
 */
package com.eldenia.voicerecorder.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.FileUtils;
import com.eldenia.voicerecorder.utils.MailUtils;
import com.eldenia.voicerecorder.utils.StoreLauncher;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends android.support.v7.preference.f implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Left empty; all setup happens in the one-argument a below.
     */
    @Override
    public void a(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(R.xml.settings);

        ListPreference formatPref = (ListPreference) a().a("format");
        if (formatPref != null){
            // The codes are compared with the decimal strings of the AudioFormat constants; an
            // empty setting splits into a single empty token, which matches none.
            String[] supportedFormats = AppSettings.supportedAudioFormats.split(" ");
            List<String> validFormatNames = new ArrayList<>();
            for (int i=0; i < supportedFormats.length; i++){
                String supportedFormat = supportedFormats[i];
                if (String.valueOf(AudioFormat.ENCODING_PCM_8BIT).equals(supportedFormat)){
                    validFormatNames.add(a(R.string.pcm_8bit));
                }else if (String.valueOf(AudioFormat.ENCODING_PCM_16BIT).equals(supportedFormat)){
                    validFormatNames.add(a(R.string.pcm_16bit));
                }else if (String.valueOf(AudioFormat.ENCODING_PCM_FLOAT).equals(supportedFormat)){
                    validFormatNames.add(a(R.string.pcm_float));
                }
            }
            // Labels and codes go in as parallel arrays, but a code that matched no constant gets
            // no label, so the two arrays then differ in length.
            formatPref.a(validFormatNames.toArray(new String[0]));
            formatPref.b(supportedFormats);
            // With fewer than two recognized formats, b(false) is also called on the list.
            if (validFormatNames.size() < 2){
                formatPref.b(false);
            }
        }

        ListPreference sampleRatePref = (ListPreference) a().a("sampleRate");
        if (sampleRatePref != null){
            // Same scheme as formats: each listed rate in hertz maps to its label, and rates
            // outside the ten handled values get none.
            String[] supportedSampleRates = AppSettings.supportedSampleRates.split(" ");
            List<String> validSampleRateNames = new ArrayList<>();
            for (int i=0; i < supportedSampleRates.length; i++){
                String supportedRate = supportedSampleRates[i];
                if ("48000".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_48));
                }else if ("47250".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_47_25));
                }else if ("44100".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_44_1));
                }else if ("44056".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_44_056));
                }else if ("37800".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_37_8));
                }else if ("32000".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_32));
                }else if ("22050".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_22_05));
                }else if ("16000".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_16));
                }else if ("11025".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_11_025));
                }else if ("8000".equals(supportedRate)){
                    validSampleRateNames.add(a(R.string.sample_rate_8));
                }
            }
            sampleRatePref.a(validSampleRateNames.toArray(new String[0]));
            sampleRatePref.b(supportedSampleRates);
        }

        Preference openRecordsFolderPref = a().a("openRecordsFolder");
        if (openRecordsFolderPref != null){
            // The folder intent is built once and captured by the listener; when no activity
            // matches it, b(false) is called instead of attaching a listener.
            final Intent folderIntent = createFolderIntent();
            if (!canHandleIntent(folderIntent)){
                openRecordsFolderPref.b(false);
            }else{
                openRecordsFolderPref.a(new Preference.d() {
                    @Override
                    public boolean a(Preference preference) {
                        // Wrapping in Intent.createChooser offers every matching app each time,
                        // with open_recordings_folder_title as the chooser title.
                        SettingsFragment.this.a(Intent.createChooser(folderIntent,
                                SettingsFragment.this.a(R.string.open_recordings_folder_title)));
                        return true;
                    }
                });
            }
        }

        Preference developerPageBtn = a().a("developerPage");
        if (developerPageBtn != null){
            // Each of these listeners returns true after handing k() to a StoreLauncher or
            // MailUtils helper.
            developerPageBtn.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    StoreLauncher.openDeveloperPage(k());
                    return true;
                }
            });
        }

        Preference contactDeveloperBtn = a().a("contactDeveloper");
        if (contactDeveloperBtn != null){
            contactDeveloperBtn.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    MailUtils.contactDeveloper(k());
                    return true;
                }
            });
        }

        Preference translateApplication = a().a("translationRequest");
        if (translateApplication != null){
            translateApplication.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    MailUtils.requestTranslation(k());
                    return true;
                }
            });
        }

        Preference privacyPolicy = a().a("privacyPolicy");
        if (privacyPolicy != null){
            privacyPolicy.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    StoreLauncher.tryOpenUrl(k(), "https://sites.google.com/view/sample-apps/privacy-policy");
                    return true;
                }
            });
        }

        SwitchPreferenceCompat addToSystemLibPref = (SwitchPreferenceCompat) a().a("addToSystemLibrary");
        if (addToSystemLibPref != null){
            // Turning the switch on runs FileUtils.scanAllRecordings and turning it off runs
            // FileUtils.removeAllFromLibrary; the listener returns true in both cases.
            addToSystemLibPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // The unboxing cast throws if newValue is null or not a Boolean.
                    boolean rescan = (boolean) newValue;
                    if (rescan){
                        FileUtils.scanAllRecordings(k());
                    }else{
                        FileUtils.removeAllFromLibrary(k());
                    }
                    return true;
                }
            });
        }
    }

    private Intent createFolderIntent(){
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // The records directory string goes through Uri.parse with the type "resource/folder";
        // canHandleIntent tests whether any app handles it before it is used.
        intent.setDataAndType(Uri.parse(StoragePaths.recordsDir), "resource/folder");
        return intent;
    }

    public boolean canHandleIntent(Intent intent) {
        // Only activities that match with MATCH_DEFAULT_ONLY are counted, the same filter an
        // implicit startActivity uses.
        int size = k().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();
        return size > 0;
    }

    @Override
    public void d(boolean visible) {
        super.d(visible);
        if (visible){
            // Recomputed on each visible call, so the flag reflects whether MainActivity.recorder
            // is recording at that moment. It is then passed to a() on the bitrate, format, sample
            // rate, reset, language and foldback entries. Nothing runs when visible is false.
            boolean enabled = !MainActivity.recorder.isRecording();

            ListPreference bitratePref = (ListPreference) a().a("bitrate");
            if (bitratePref != null){
                bitratePref.a(enabled);
            }

            ListPreference formatPref = (ListPreference) a().a("format");
            if (formatPref != null){
                formatPref.a(enabled);
            }

            ListPreference sampleRatePref = (ListPreference) a().a("sampleRate");
            if (sampleRatePref != null){
                sampleRatePref.a(enabled);
            }

            DialogPreference resetPref = (DialogPreference) a().a("resetAudioSettings");
            if (resetPref != null){
                resetPref.a(enabled);
            }

            ListPreference languagePref = (ListPreference) a().a("language");
            if (languagePref != null){
                languagePref.a(enabled);
            }

            SwitchPreferenceCompat foldbackPref = (SwitchPreferenceCompat) a().a("foldback");
            if (foldbackPref != null){
                foldbackPref.a(enabled);
            }
        }
    }

    @Override
    public void s() {
        super.s();
        // Undone by the matching call in t(), so the fragment hears preference changes only
        // between s() and t().
        ab().I().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void t() {
        super.t();
        ab().I().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Theme and language are tested separately. A theme change calls setTheme and still goes
        // on to the language check, while a language change calls setLanguage and skips the else
        // branch entirely.
        String theme = sharedPreferences.getString("theme", "light");
        if (!theme.equals(AppSettings.theme)){
            ((MainActivity)k()).setTheme(theme, true);
        }
        // Defaulting to AppSettings.getDefaultLanguage means an unset language is compared against
        // that default rather than against null.
        String language = sharedPreferences.getString("language", AppSettings.getDefaultLanguage(j()));
        if (!language.equals(AppSettings.language)) {
            ((MainActivity) k()).setLanguage(language, true);
        }else{
            String recordsSorting = sharedPreferences.getString("recordsSorting", "date");
            // Taken before applyPreferences runs: the stored sorting, "date" when unset, is
            // compared with the value AppSettings holds at that point.
            boolean sortChanged = !recordsSorting.equals(AppSettings.recordsSorting);
            MainActivity.applyPreferences(k(), sortChanged);
            // The current AppSettings format, sample rate and bitrate are passed as strings to b()
            // on each list, so every change, not just an audio one, reaches these three.
            ListPreference formatPref = (ListPreference) a().a("format");
            if (formatPref != null){
                formatPref.b(String.valueOf(AppSettings.audioFormat));
            }
            ListPreference sampleRatePref = (ListPreference) a().a("sampleRate");
            if (sampleRatePref != null){
                sampleRatePref.b(String.valueOf(AppSettings.sampleRate));
            }
            ListPreference bitratePref = (ListPreference) a().a("bitrate");
            if (bitratePref != null){
                bitratePref.b(String.valueOf(AppSettings.bitrate));
            }
        }
    }

    @Override
    public void b(Preference preference) {
        h dialogFragment = null;
        // Both keys get a ResetConfirmDialog, which carries the key so its j can tell them apart;
        // any other preference goes to super.b.
        if ("resetAudioSettings".equals(preference.C()) || "removeAllRecords".equals(preference.C())){
            dialogFragment = ResetConfirmDialog.newInstance(preference);
        }
        if (dialogFragment != null) {
            // Passed this fragment and 0 first, then m() and the fixed tag string.
            dialogFragment.a(this, 0);
            dialogFragment.a(m(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }else{
            super.b(preference);
        }
    }
}
