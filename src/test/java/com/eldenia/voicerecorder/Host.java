package com.eldenia.voicerecorder;

import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.ui.RecordingFragment;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, for the start and the tests: mounted storage with free
 * space, a microphone that hears a tone in real time, and what the player and the metadata reader
 * know of each recording.
 */
public final class Host {
    /** Loudness of the tone the microphone hears, 0 to 1. */
    private static final double LEVEL = 0.5;
    /**
     * Each file is keyed by the data source the player sees for its path. The player only gets a
     * length while that file still exists.
     */
    private static final Map<DataSource, File> media = new HashMap<>();
    /**
     * This is filled only by know(), together with media, so every file in media has a duration
     * here.
     */
    private static final Map<File, Integer> durations = new HashMap<>();

    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 GiB free, so the space checks let a recording start and carry on.
        setFreeBytes(1L << 30);
        // The folder moves with each test's storage; the app computes it once per process.
        StoragePaths.recordsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Voice Recorder").getAbsolutePath();
        // AsyncTask work runs at once on the calling thread, so its result is there when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asked on every read: one microphone a recorder keeps its clock and its tone going.
        Map<AudioRecord, Microphone> microphones = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        media.clear();
        durations.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = media.get(source);
            // A deleted or unknown file gives null, so playing a removed recording fails as it
            // would on a phone.
            return file != null && file.exists() ? new ShadowMediaPlayer.MediaInfo(durations.get(file), 0) : null;
        });
        // This static field outlives each test in the process, so it is cleared here.
        RecordingFragment.currentFileName = null;
    }

    public static void tearDown() {
        // Recorder and playback are static and would otherwise keep running into the next test.
        MainActivity.recorder.stopRecording();
        MainActivity.playback.stop();
    }

    public static void setFreeBytes(long bytes) {
        // Counts are in 4096-byte blocks, with one more in total than free. For example, 1L << 30
        // gives 262144 free blocks and 262145 in total. The int cast only holds below about 8 TiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** Lets the player and the metadata reader know a recording of that length at path. */
    public static void know(File file, int durationMs) {
        media.put(DataSource.toDataSource(file.getAbsolutePath()), file);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        durations.put(file, durationMs);
    }

    /** Puts a recording file in the records folder, known to the player, dated at modified. */
    public static File addRecording(String name, int durationMs, long modified) throws IOException {
        File file = new File(StoragePaths.recordsDir, name + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The size is 1000 + durationMs bytes of zeros, so longer recordings are larger; 5000
            // ms gives 6000 bytes. The length itself comes only from know().
            out.write(new byte[1000 + durationMs]);
        }
        // This is set after the write, which would otherwise reset the modified time.
        file.setLastModified(modified);
        know(file, durationMs);
        return file;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This uses wall-clock time, not looper time, because the microphone keeps pace with the
        // real clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets the recording thread move on, and the idle runs what it posted to the
            // main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tone at 440 Hz, heard in real time from the moment the recorder is made. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        /**
         * The clock starts when the recorder is first read, not at the first sample.
         */
        private final long started = System.currentTimeMillis();
        private long sample;

        Microphone(AudioRecord record) {
            sampleRate = record.getSampleRate();
        }

        private double next() {
            // The phase comes from the running sample count, so the tone stays continuous across
            // reads. At 48000 Hz, one cycle is about 109 samples.
            return LEVEL * Math.sin(2 * Math.PI * 440 * sample++ / sampleRate);
        }

        /** Returns when the last of these samples would have been heard, as a real microphone. */
        private int pace(int count) {
            // The time at which the samples read so far are due. For example, 48000 samples at
            // 48000 Hz are due 1000 ms after start. A reader that is already late gets no wait.
            long due = started + sample * 1000 / sampleRate - System.currentTimeMillis();
            try {
                Thread.sleep(Math.max(due, 0));
            } catch (InterruptedException e) {
                // This keeps the interrupt visible to the recording thread; the samples are still
                // returned.
                Thread.currentThread().interrupt();
            }
            return count;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                // With LEVEL 0.5, peaks reach about ±16383.
                data[offset + i] = (short) (next() * Short.MAX_VALUE);
            }
            return pace(size);
        }

        @Override
        public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (float) next();
            }
            return pace(size);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                // 8-bit PCM is unsigned and centred on 128; LEVEL 0.5 swings about 64 to 192.
                data[offset + i] = (byte) (128 + next() * 127);
            }
            return pace(size);
        }
    }
}
