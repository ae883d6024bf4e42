/*
 * Records the microphone into an MP3 file on a background thread. startRecording copies the format
 * settings and starts the thread, which creates an AudioRecord, sets up a jump3r LAME encoder and
 * then loops: read a chunk, convert it to 16-bit, report its level, optionally play it back, and
 * encode it, until the recording flag drops. The volatile recording, paused and listener fields
 * are the only state shared with the caller's thread, and pauseRecording and resumeRecording only
 * change them. Each run ends with one code sent through finish: to the state handler for a clean
 * stop, to the error handler otherwise.
 */
package com.eldenia.voicerecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.utils.AppSettings;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into an MP3 file on its own thread, with the format, rate and bitrate in
 * AppSettings. It reports on three handlers: the state (2 started, 1 file closed), the errors
 * (2 to 9) and the foldback failure (10).
 */
public class Mp3Recorder {
    /**
     * STATE_STARTED and ERROR_GET_MIN_BUFFER_SIZE share the value 2, so a receiver tells them
     * apart only by which handler the message came through.
     */
    public static final int STATE_STOPPED = 1;
    public static final int STATE_STARTED = 2;
    public static final int ERROR_GET_MIN_BUFFER_SIZE = 2;
    public static final int ERROR_CREATE_FILE = 3;
    public static final int ERROR_REC_START = 4;
    public static final int ERROR_AUDIO_RECORD = 5;
    public static final int ERROR_AUDIO_ENCODE = 6;
    public static final int ERROR_WRITE_FILE = 7;
    public static final int ERROR_CLOSE_FILE = 8;
    public static final int ERROR_AUDIO_REC_INVALID_PARAMS = 9;
    public static final int ERROR_FOLDBACK = 10;

    /**
     * Any handler may stay null; send then drops the message. The thread reads these fields when
     * it reports, so they should be set before startRecording.
     */
    private Handler stateHandler;
    private Handler errorHandler;
    private Handler foldbackHandler;

    /**
     * Written on the caller's thread and read by the recording thread on every chunk, hence
     * volatile; finish also clears recording, so isRecording turns false after a failure too.
     */
    private volatile boolean recording;
    private volatile boolean paused;
    private volatile AmplitudeListener amplitudeListener;
    /**
     * Kept after the run ends; stopRecording joins it, and joining a finished thread returns at
     * once.
     */
    private Thread thread;

    public void setStateHandler(Handler handler) {
        stateHandler = handler;
    }

    public void setErrorHandler(Handler handler) {
        errorHandler = handler;
    }

    public void setFoldbackHandler(Handler handler) {
        foldbackHandler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording(AmplitudeListener listener, String fileName, final boolean foldback) {
        amplitudeListener = listener;
        paused = false;
        // Set before the thread starts, so a stopRecording that comes before the first read still
        // ends the loop before any chunk is encoded.
        recording = true;
        final File file = new File(StoragePaths.recordsDir, fileName);
        // The settings are copied into locals before the thread starts, so changing them
        // mid-recording has no effect on the file being written.
        final int sampleRate = AppSettings.sampleRate;
        final int channelConfig = AppSettings.channelConfig;
        final int audioFormat = AppSettings.audioFormat;
        final int bitrate = AppSettings.bitrate;
        thread = new Thread(() -> record(file, sampleRate, channelConfig, audioFormat, bitrate, foldback), "Mp3Recorder");
        thread.start();
    }

    /**
     * The microphone keeps being read while paused, but nothing is encoded or written.
     */
    public void pauseRecording() {
        paused = true;
    }

    /**
     * The listener given here replaces the one from startRecording and is used from the next chunk
     * on.
     */
    public void resumeRecording(AmplitudeListener listener) {
        amplitudeListener = listener;
        paused = false;
    }

    /**
     * Returns once the encoder is flushed and the file closed.
     */
    public void stopRecording() {
        // Clearing the flag makes the loop leave after its current read, flush LAME and close the
        // file; join blocks the caller until then. If the wait is interrupted, the interrupt
        // status is restored and this returns before the file is closed.
        recording = false;
        Thread recordingThread = thread;
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record(File file, int sampleRate, int channelConfig, int audioFormat, int bitrate, boolean foldback) {
        // AudioRecord's sizing errors are negative, so anything zero or below ends the run; the
        // recorder then gets twice the minimum buffer.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (minBufferSize <= 0) {
            finish(errorHandler, ERROR_GET_MIN_BUFFER_SIZE);
            return;
        }
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize * 2);
        } catch (IllegalArgumentException e) {
            finish(errorHandler, ERROR_AUDIO_REC_INVALID_PARAMS);
            return;
        }
        int result;
        try {
            result = record(audioRecord, file, sampleRate, audioFormat, bitrate, foldback);
        } finally {
            // The microphone is released before the result is reported, so a handler that reacts
            // to the message finds the device free.
            audioRecord.release();
        }
        // Only STATE_STOPPED (1) goes to the state handler; every other code is an error.
        finish(result == STATE_STOPPED ? stateHandler : errorHandler, result);
    }

    private int record(AudioRecord audioRecord, File file, int sampleRate, int audioFormat, int bitrate, boolean foldback) {
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return ERROR_AUDIO_REC_INVALID_PARAMS;
        }
        OutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            return ERROR_CREATE_FILE;
        }
        Lame lame = createLame();
        LameGlobalFlags flags = lame.lame_init();
        // One channel in at the recording rate, quality 5, with no VBR header and no automatic ID3
        // tag, so the file holds only audio frames.
        flags.num_channels = 1;
        flags.in_samplerate = sampleRate;
        flags.mode = MPEGMode.MONO;
        // LAME lowers a bitrate that the sample rate can't carry instead of failing.
        flags.brate = bitrate;
        flags.quality = 5;
        flags.bWriteVbrTag = false;
        flags.write_id3tag_automatic = false;

        int result;
        // lame_close runs only when the parameters were accepted; the output stream is closed on
        // every path once it exists.
        if (lame.lame_init_params(flags) < 0) {
            result = ERROR_AUDIO_ENCODE;
        } else {
            result = encode(audioRecord, lame, flags, out, sampleRate, audioFormat, foldback);
            lame.lame_close(flags);
        }
        try {
            out.close();
        } catch (IOException e) {
            // A close failure replaces only a success, so an earlier error code stays visible.
            if (result == STATE_STOPPED) {
                result = ERROR_CLOSE_FILE;
            }
        }
        return result;
    }

    private int encode(AudioRecord audioRecord, Lame lame, LameGlobalFlags flags, OutputStream out,
                       int sampleRate, int audioFormat, boolean foldback) {
        // Both a start that throws and one that leaves the recorder not recording give
        // ERROR_REC_START; these returns come before the try below, so stop() isn't called on a
        // recorder that never started.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            return ERROR_REC_START;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return ERROR_REC_START;
        }
        AudioTrack track = foldback ? startFoldback(sampleRate) : null;
        // STATE_STARTED is sent only after the microphone really records and the optional foldback
        // track is set up.
        send(stateHandler, STATE_STARTED);

        // A tenth of a second a read, which keeps the level meter lively.
        int chunk = Math.max(sampleRate / 10, 1);
        // At 44100 Hz a chunk is 4410 samples. bytes is twice that because it also holds the
        // 16-bit copy for foldback; 8-bit input fills only its first chunk bytes.
        short[] samples = new short[chunk];
        byte[] bytes = new byte[chunk * 2];
        float[] floats = new float[chunk];
        int[] pcm = new int[chunk];
        // LAME's worst-case output for n samples is 1.25 n + 7200 bytes: for 4410 samples, 5512 +
        // 7200 = 12712.
        byte[] mp3 = new byte[chunk * 5 / 4 + 7200];
        try {
            while (recording) {
                int count;
                if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
                    count = audioRecord.read(bytes, 0, chunk);
                    for (int i = 0; i < count; i++) {
                        // Unsigned 8-bit samples are centred on 128 and widened to 16 bits: 200
                        // becomes (200 - 128) << 8 = 18432, and 0 becomes -32768.
                        samples[i] = (short) (((bytes[i] & 0xff) - 128) << 8);
                    }
                } else if (audioFormat == AudioFormat.ENCODING_PCM_FLOAT) {
                    count = audioRecord.read(floats, 0, chunk, AudioRecord.READ_BLOCKING);
                    for (int i = 0; i < count; i++) {
                        // Float samples are clamped to -1..1 before scaling, so 0.5 gives 16383
                        // and 1.7 gives 32767 instead of wrapping.
                        samples[i] = (short) (Math.max(-1f, Math.min(1f, floats[i])) * Short.MAX_VALUE);
                    }
                } else {
                    count = audioRecord.read(samples, 0, chunk);
                }
                // A negative count is an AudioRecord error code; the finally block below still
                // releases the track and stops the recorder.
                if (count < 0) {
                    return ERROR_AUDIO_RECORD;
                }
                // A zero count also skips the level, foldback and encoding, so LAME never gets an
                // empty call.
                if (paused || count == 0) {
                    continue;
                }

                // One pass finds the peak and fills both the encoder input and the foldback bytes.
                // The shift by 16 puts each sample in the top half of the int, the full scale
                // lame_encode_buffer_int works in, and the bytes go low byte first for 16-bit
                // playback.
                int peak = 0;
                for (int i = 0; i < count; i++) {
                    peak = Math.max(peak, Math.abs(samples[i]));
                    pcm[i] = samples[i] << 16;
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                AmplitudeListener listener = amplitudeListener;
                if (listener != null) {
                    // The peak maps to 0 to 100: 16384 gives 50, and -32768 gives 100 because abs
                    // works on the widened int.
                    listener.onAmplitude(peak * 100 / 32768);
                }
                // A failed foldback write drops the track and reports ERROR_FOLDBACK once; the
                // recording itself goes on.
                if (track != null && track.write(bytes, 0, count * 2) < 0) {
                    track.release();
                    track = null;
                    send(foldbackHandler, ERROR_FOLDBACK);
                }

                // The same array fills both channel arguments, as the encoder was set up for one
                // channel.
                int encoded = lame.lame_encode_buffer_int(flags, pcm, pcm, count, mp3, 0, mp3.length);
                if (encoded < 0) {
                    return ERROR_AUDIO_ENCODE;
                }
                out.write(mp3, 0, encoded);
            }
            // The flush writes out the frames LAME still holds; without it the end of the audio
            // would be missing from the file.
            int encoded = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (encoded < 0) {
                return ERROR_AUDIO_ENCODE;
            }
            out.write(mp3, 0, encoded);
            return STATE_STOPPED;
        } catch (IOException e) {
            return ERROR_WRITE_FILE;
        } finally {
            if (track != null) {
                track.release();
            }
            audioRecord.stop();
        }
    }

    private AudioTrack startFoldback(int sampleRate) {
        try {
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The playback buffer is at least sampleRate / 5 bytes, a tenth of a second of 16-bit
            // mono: 8820 bytes at 44100 Hz.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, sampleRate / 5), AudioTrack.MODE_STREAM);
            track.play();
            return track;
        } catch (IllegalArgumentException | IllegalStateException e) {
            // The recording goes on without foldback; only the foldback handler hears of the
            // failure.
            send(foldbackHandler, ERROR_FOLDBACK);
            return null;
        }
    }

    /**
     * LAME's parts, joined as jump3r expects them before lame_init.
     */
    private static Lame createLame() {
        Lame lame = new Lame();
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePVT = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        MPGLib mpgLib = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);
        return lame;
    }

    private void finish(Handler handler, int code) {
        // The flag is cleared before the message is sent, so isRecording is already false when the
        // handler runs.
        recording = false;
        send(handler, code);
    }

    private static void send(Handler handler, int code) {
        if (handler != null) {
            handler.sendEmptyMessage(code);
        }
    }
}
