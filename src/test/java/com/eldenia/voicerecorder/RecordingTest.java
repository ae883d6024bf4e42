/*
 * Drives recording end to end against Host's real-time 440 Hz microphone: start and stop with
 * notification, level meter and clock, pause and resume, playback of the last file, recorder and
 * storage failures, permission and free-space checks, and foldback to an AudioTrack. Results are
 * judged from the files on disk, with mp3Seconds turning an MP3's size and header into seconds,
 * and from the buttons, toasts and preferences the page leaves behind.
 */
package com.eldenia.voicerecorder;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.utils.AppSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes View.draw paint real pixels, which meterShowsLevel reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest extends AppTest {

    /** Seconds of audio in a CBR MP3 from jump3r, read from its frame headers. */
    private static double mp3Seconds(File file, int sampleRate, int kbps) throws IOException {
        // The file must open with a frame header: the sync byte, then the MPEG-1 layer III bits,
        // with the protection bit masked off by 0xFE.
        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals(0xFF, data[0] & 0xFF);
        assertEquals("MPEG 1 layer III", 0xFA, data[1] & 0xFE);
        int[] bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        // The third header byte holds the bitrate index in its top four bits and the sample-rate
        // index in bits 2 and 3; at a constant bitrate duration is size over rate, so 32000 bytes
        // at 256 kb/s give 32000 × 8 / 256000 = 1.0 s.
        assertEquals(kbps, bitrates[(data[2] & 0xFF) >> 4]);
        assertEquals(sampleRate, rates[(data[2] >> 2) & 3]);
        return data.length * 8.0 / (kbps * 1000);
    }

    private boolean meterShowsLevel() {
        View meter = activity.findViewById(R.id.amplitudeView);
        // Before layout the view has no size and no bitmap can be made, so this returns false and
        // the caller's wait loop tries again.
        if (meter.getWidth() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(bitmap));
        // Only the middle row is scanned, for a pixel of exactly the colour this test expects.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == 0xD20C4300) {
                return true;
            }
        }
        return false;
    }

    private int notifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).size();
    }

    @Test
    public void recordsNumberedMp3sWithLevelTimeAndNotification() throws Exception {
        launch();
        startRecording();
        assertEquals(1, notifications());
        Host.waitFor(this::meterShowsLevel);
        // The microphone is paced in real time, so the clock reaches one second only after about a
        // second of audio was read.
        Host.waitFor(() -> text(R.id.elapsed_time).equals("00:01"));
        stopRecording();

        assertEquals(0, notifications());
        assertEquals("00:00", text(R.id.elapsed_time));
        double seconds = mp3Seconds(recording(1), 48000, 256);
        // Loose bounds: at least the second waited for, plus the overhead of start and stop.
        assertTrue(seconds + " s", seconds > 0.9 && seconds < 3);
        assertEquals(1, ((ListView) activity.findViewById(R.id.records_list)).getAdapter().getCount());
        assertEquals(2, prefs().getLong("completedRecordCounter", 0));
        assertTrue(enabled(R.id.play_button));

        // A second take must go to its own numbered file rather than overwrite the first.
        startRecording();
        stopRecording();
        assertTrue(recording(2).exists());
    }

    @Test
    public void pauseWritesNothingUntilResumed() throws Exception {
        launch();
        long start = System.currentTimeMillis();
        startRecording();
        Thread.sleep(500);
        click(R.id.pause_button);
        // The pause button's tag turns to "empty" once pause has taken hold, so the size read next
        // is the paused one.
        Host.waitFor(() -> "empty".equals(activity.findViewById(R.id.pause_button).getTag()));
        long paused = recording(1).length();
        Thread.sleep(800);
        // Across 800 ms of pause the file must not grow by a byte.
        assertEquals(paused, recording(1).length());

        click(R.id.pause_button);
        Thread.sleep(800);
        assertTrue(recording(1).length() > paused);
        stopRecording();
        double wall = (System.currentTimeMillis() - start) / 1000.0;
        // At least 800 ms of the wall time were spent paused, so the audio must come out more than
        // half a second shorter than the wall time.
        assertTrue(mp3Seconds(recording(1), 48000, 256) < wall - 0.5);
        assertFalse(recording(2).exists());
    }

    @Test
    public void playsTheLastRecordingUntilItEnds() throws Exception {
        launch();
        startRecording();
        stopRecording();
        // Registers 2000 ms with the shadow player, whose provider in Host knows no length for a
        // file it wasn't told of.
        Host.know(recording(1), 2000);

        click(R.id.play_button);
        assertTrue(enabled(R.id.stop_button));
        assertFalse(enabled(R.id.rec_button));
        assertTrue(shown(R.id.recording_player));
        // Advancing the looper 2100 ms carries the shadow player past its 2000 ms end, so
        // completion resets the page.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(enabled(R.id.rec_button));
        assertFalse(enabled(R.id.stop_button));
        assertFalse(shown(R.id.recording_player));

        // With the file gone, pressing play must report it and disable play instead of starting
        // the player.
        recording(1).delete();
        click(R.id.play_button);
        assertTrue(toasted(R.string.record_was_removed));
        assertFalse(enabled(R.id.play_button));
        assertTrue(enabled(R.id.rec_button));
    }

    @Test
    public void recorderErrorsResetThePageAndMarkTheCrash() throws Exception {
        launch();
        // 8-bit PCM is what this device refuses.
        prefs().edit().putString("format", String.valueOf(AudioFormat.ENCODING_PCM_8BIT)).commit();
        click(R.id.rec_button);
        Host.waitFor(() -> toasted(R.string.incorrect_audio_settings));
        assertTrue(shown(R.id.rec_button) && enabled(R.id.rec_button));
        assertFalse(shown(R.id.pause_button));
        assertFalse(enabled(R.id.play_button));
        // Even a handled recorder error sets the crash mark in the settings.
        assertTrue(AppSettings.isAppCrashed(activity));

        prefs().edit().putString("format", String.valueOf(AudioFormat.ENCODING_PCM_16BIT)).commit();
        // A file where the records folder should be can't take a recording.
        new File(StoragePaths.recordsDir).delete();
        new File(StoragePaths.recordsDir).createNewFile();
        click(R.id.rec_button);
        Host.waitFor(() -> toasted(R.string.io_exception));
        assertTrue(enabled(R.id.rec_button));
    }

    @Test
    public void storageAndPermissionChecksKeepRecordingFromStarting() throws Exception {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(R.id.rec_button);
        // With the permission denied, pressing record asks for it instead of starting.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.rec_button);
        assertTrue(toasted(R.string.no_storage));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // 1 MiB free is too little to start, so no file is created at all.
        Host.setFreeBytes(1 << 20);
        click(R.id.rec_button);
        assertTrue(toasted(R.string.free_memory_limit_start));
        assertFalse(recording(1).exists());

        Host.setFreeBytes(1L << 30);
        startRecording();
        // Dropping free space mid-recording must stop the recorder by itself and keep what was
        // written.
        Host.setFreeBytes(1 << 20);
        Host.waitFor(() -> toasted(R.string.free_memory_limit_proceed));
        Host.waitFor(() -> shown(R.id.rec_button));
        assertFalse(MainActivity.recorder.isRecording());
        assertTrue(recording(1).exists());
    }

    @Test
    public void foldbackPlaysTheInputOrReportsItsFailure() throws Exception {
        launch();
        prefs().edit().putBoolean("foldback", true).commit();
        AtomicInteger played = new AtomicInteger();
        // Sums the bytes the app writes to any AudioTrack, proof that the input is played back.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        startRecording();
        Host.waitFor(() -> played.get() > 0);
        stopRecording();
        ShadowAudioTrack.removeAudioDataListener(listener);

        // Making AudioTrack.play throw shows that a foldback failure only toasts: recording goes
        // on, pause stays shown and the file is saved.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        startRecording();
        Host.waitFor(() -> toasted(R.string.foldback_function_error));
        assertTrue(shown(R.id.pause_button));
        stopRecording();
        assertTrue(recording(2).exists());
    }
}
