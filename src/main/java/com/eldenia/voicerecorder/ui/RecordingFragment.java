/*
 * Drives the recording screen: the record, pause, stop and play buttons call the shared recorder
 * and playback objects held on MainActivity, and the recorder answers through handlers registered
 * when the view is set up (errors, foldback failures, and started or stopped state). A record tap
 * only switches the buttons; the STATE_STARTED message then shows the recording layout and starts
 * a one-second timer, while STATE_STOPPED or an error runs resetState to bring back the idle
 * layout. Each tick counts a second, refreshes the format and free-space line, and stops recording
 * when storage runs low. Pausing swaps that timer for a blink timer on the pause button, and
 * resuming swaps back.
 */
package com.eldenia.voicerecorder.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.a.i;
import android.support.v4.a.j;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.recorder.AmplitudeListener;
import com.eldenia.voicerecorder.recorder.Mp3Recorder;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.CancellableTimerTask;
import com.eldenia.voicerecorder.utils.CrashReporter;
import com.eldenia.voicerecorder.utils.FileUtils;
import com.eldenia.voicerecorder.utils.LoadRecordingsTask;
import com.eldenia.voicerecorder.utils.NotificationHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingFragment extends i {

    /**
     * Name, inside StoragePaths.recordsDir, of the latest recording, shared by every instance
     * because it is static. It is set when recording starts and cleared on a recorder error, and
     * only a non-null value lets resetState and playRecording enable playback.
     */
    public static String currentFileName;

    /**
     * Seconds counted by the elapsed timer for the current recording; resetState sets it back to
     * 0.
     */
    private int elapsedSeconds;
    /**
     * Set by t() and cleared by s(); while it is true, timer ticks and blink ticks change no
     * views.
     */
    private boolean paused;

    private AmplitudeView amplitudeView;
    private RelativeLayout amplitudeLayout;
    private Button recordButton;
    private Button playButton;
    private Button stopButton;
    private Button pauseButton;
    /**
     * Set when pausing and cleared by cancelBlink; the pause button handler reads non-null as
     * paused and null as running.
     */
    private Timer blinkTimer;
    private TextView elapsedTimeText;
    private Timer elapsedTimer;
    private RelativeLayout playerLayout;
    private TextView statusText;
    /**
     * Task run by blinkTimer; its cancelled flag stops runnables already queued on the UI thread
     * from changing the button after cancelBlink.
     */
    private CancellableTimerTask blinkTask;

    public RecordingFragment() {
        elapsedSeconds = 0;
        paused = false;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recording_fragment, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        j activity = k();
        // Views are looked up on the object k() returns rather than on the view argument, so a
        // view elsewhere in that window with the same id could be found instead.
        recordButton = (Button) activity.findViewById(R.id.rec_button);
        playButton = (Button) activity.findViewById(R.id.play_button);
        stopButton = (Button) activity.findViewById(R.id.stop_button);
        pauseButton = (Button) activity.findViewById(R.id.pause_button);
        elapsedTimeText = (TextView) activity.findViewById(R.id.elapsed_time);
        playerLayout = (RelativeLayout) activity.findViewById(R.id.recording_player);
        statusText = (TextView) activity.findViewById(R.id.status);
        amplitudeView = (AmplitudeView) activity.findViewById(R.id.amplitudeView);
        amplitudeLayout = (RelativeLayout) activity.findViewById(R.id.amplitudeLayout);

        setupButtons();

        // Each code clears the file name, restores the idle layout, shows a matching toast, marks
        // the app as crashed and logs an exception that names the code together with the audio
        // settings.
        MainActivity.recorder.setErrorHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared before resetState runs, so the play button is not enabled for a file
                // that failed.
                currentFileName = null;
                resetState(true);
                // A code that matches none of the branches below keeps UNKNOWN and shows no toast,
                // but it is still logged.
                String errorText = "UNKNOWN";
                if (msg.what == Mp3Recorder.ERROR_GET_MIN_BUFFER_SIZE) {
                    errorText = "MSG_ERROR_GET_MIN_BUFFER_SIZE";
                    Toast.makeText(activity, R.string.incorrect_audio_settings,
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == Mp3Recorder.ERROR_CREATE_FILE || msg.what == Mp3Recorder.ERROR_WRITE_FILE ||
                        msg.what == Mp3Recorder.ERROR_CLOSE_FILE) {
                    if (msg.what == Mp3Recorder.ERROR_CREATE_FILE) {
                        errorText = "MSG_ERROR_CREATE_FILE";
                    } else if (msg.what == Mp3Recorder.ERROR_WRITE_FILE) {
                        errorText = "MSG_ERROR_WRITE_FILE";
                    } else if (msg.what == Mp3Recorder.ERROR_CLOSE_FILE) {
                        errorText = "MSG_ERROR_CLOSE_FILE";
                    }

                    Toast.makeText(activity, R.string.io_exception,
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == Mp3Recorder.ERROR_AUDIO_ENCODE) {
                    errorText = "MSG_ERROR_AUDIO_ENCODE";
                    Toast.makeText(activity, R.string.audio_encoding_error,
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == Mp3Recorder.ERROR_AUDIO_RECORD) {
                    errorText = "MSG_ERROR_AUDIO_RECORD";
                    Toast.makeText(activity, R.string.audio_recording_error,
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == Mp3Recorder.ERROR_REC_START) {
                    errorText = "MSG_ERROR_REC_START";
                    Toast.makeText(activity, R.string.start_recording_error,
                            Toast.LENGTH_LONG).show();
                } else if (msg.what == Mp3Recorder.ERROR_AUDIO_REC_INVALID_PARAMS) {
                    errorText = "MSG_ERROR_AUDIO_REC_INVALID_PARAMS";
                    Toast.makeText(activity, R.string.invalid_audio_record_parameters,
                            Toast.LENGTH_LONG).show();
                }

                // The configured and supported formats and rates go into the log text so the
                // failing configuration can be seen.
                String extraExceptionInfo = " audioFormat: " + AppSettings.audioFormat + " sampleRate: " + AppSettings.sampleRate +
                        " supportedAudioFormats: " + AppSettings.supportedAudioFormats +
                                " supportedSampleRates: " + AppSettings.supportedSampleRates;
                AppSettings.markAppCrashed(activity);

                CrashReporter.logException(new Exception("Recorder error: " + errorText + extraExceptionInfo));
            }
        });

        // Foldback failures only show a toast; the recording and the buttons are left as they are.
        MainActivity.recorder.setFoldbackHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Mp3Recorder.ERROR_FOLDBACK) {
                    Toast.makeText(activity, R.string.foldback_function_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        updateStatus();
    }

    private String getFreeSpaceText() {
        long freeSpace = FileUtils.getAvailableStorageBytes();
        // A result of -1 is shown as 0 bytes instead of being formatted as a negative size.
        if (freeSpace == -1) {
            freeSpace = 0;
        }

        return a(R.string.free_space_prefix) + " " + Formatter.formatShortFileSize(k(), freeSpace);
    }

    /**
     * Builds the bitrate, the bitrate_kbs text and a bracketed rate label; for example 44100 picks
     * sample_rate_44_1, and a rate outside the ten listed values leaves the brackets empty.
     */
    private String getFormatDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(AppSettings.bitrate + " " + a(R.string.bitrate_kbs) + " (");

        if (48000 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_48));
        } else if (47250 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_47_25));
        } else if (44100 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_44_1));
        } else if (44056 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_44_056));
        } else if (37800 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_37_8));
        } else if (32000 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_32));
        } else if (22050 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_22_05));
        } else if (16000 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_16));
        } else if (11025 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_11_025));
        } else if (8000 == AppSettings.sampleRate) {
            builder.append(a(R.string.sample_rate_8));
        }

        builder.append(")");

        return builder.toString();
    }

    @Override
    public void d(boolean visible) {
        super.d(visible);

        // d carries setUserVisibleHint, so this refreshes when the page is shown again.
        if (visible) {
            updateStatus();
        }
    }

    @Override
    public void s() {
        super.s();
        // Clears paused and redraws both texts, because ticks that arrived while paused only
        // counted seconds.
        paused = false;
        updateStatus();
        updateElapsedText();
    }

    @Override
    public void t() {
        super.t();
        paused = true;
    }

    private void updateStatus() {
        // statusText stays null until view setup has run, and d or s can be called before that.
        if (statusText != null) {
            statusText.setText(getFormatDescription() + " " + getFreeSpaceText());
        }
    }

    // Keeps generating new numbered names until one does not exist yet.
    private String resolveFileName(String fileName, MainActivity activity) {
        // Each retry draws a new counter value; if the counter gives 5 and file 5 exists, the next
        // call tries 6, and so on, with one level of recursion for each taken name in a row.
        if (!new File(StoragePaths.recordsDir, fileName).exists()) {
            return fileName;
        } else {
            return resolveFileName(buildFileName(activity), activity);
        }
    }

    private String buildFileName(MainActivity activity) {
        // Uses up a counter value on every call, even when the resulting name is already taken.
        long newRecordsCounter = AppSettings.incrementRecordCounter(activity);
        return a(R.string.record_file_name) + " " + newRecordsCounter + ".mp3";
    }

    private void setupButtons() {
        // One listener is shared by start and resume, so amplitude updates keep going to the same
        // view.
        final AmplitudeListener amplitudeListener = createProgressListener();
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) k();
                if (activity.canStartRecording()) {
                    // Unreadable storage is checked before low storage, so only one toast shows
                    // and nothing is started.
                    if (FileUtils.isStorageUnreadable()) {
                        Toast.makeText(activity, activity.getString(R.string.no_storage),
                                Toast.LENGTH_LONG).show();
                    } else if (FileUtils.isStorageLow()) {
                        Toast.makeText(activity, activity.getString(R.string.free_memory_limit_start),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The buttons change at once; the recording layout appears only when the
                        // state handler gets STATE_STARTED.
                        recordButton.setEnabled(false);
                        pauseButton.setEnabled(true);

                        // The directory is created before the name is resolved, so the exists
                        // check looks in a real directory.
                        FileUtils.createRecordingsDirectory();
                        currentFileName = resolveFileName(buildFileName(activity), activity);
                        // Playback is stopped before the recorder starts, so the two never run at
                        // once.
                        MainActivity.playback.stop();
                        MainActivity.recorder.startRecording(amplitudeListener, currentFileName, AppSettings.foldback);
                    }
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileUtils.isStorageUnreadable()) {
                    Toast.makeText(k(), k().getString(R.string.no_storage),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Stop becomes available to end playback, and record stays disabled until the
                    // completion listener enables it again.
                    stopButton.setEnabled(true);
                    recordButton.setEnabled(false);
                    playRecording();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null blinkTimer means recording is paused, so this branch resumes it.
                if (blinkTimer != null) {
                    cancelBlink();
                    startElapsedTimer();
                    MainActivity.recorder.resumeRecording(amplitudeListener);
                } else {
                    // The seconds count halts while paused; resuming starts a new timer, whose
                    // first tick comes a second later.
                    elapsedTimer.cancel();
                    blinkTimer = new Timer();
                    // Blinks the pause button while recording is paused.
                    blinkTask = new CancellableTimerTask() {
                        @Override
                        public void run() {
                            j activity = k();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Locks the same object as cancelBlink, so a queued tick
                                        // cannot redraw the button after cancelBlink has restored
                                        // it.
                                        synchronized (activity) {
                                            if (isCancelled()) {
                                                return;
                                            }

                                            if (paused) {
                                                return;
                                            }

                                            // The tag records which drawable is showing, so each
                                            // tick shows the other one.
                                            if ("empty".equals(pauseButton.getTag())) {
                                                pauseButton.setBackgroundResource(R.drawable.pause_button);
                                                pauseButton.setTag(null);
                                            } else {
                                                pauseButton.setBackgroundResource(R.drawable.empty_button);
                                                pauseButton.setTag("empty");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // The first toggle runs at once, then one every 350 ms.
                    blinkTimer.schedule(blinkTask, 0, 350);
                    MainActivity.recorder.pauseRecording();
                }
            }
        });

        MainActivity.recorder.setStateHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes other than stopped and started are ignored.
                if (msg.what == Mp3Recorder.STATE_STOPPED) {
                    // Stopped passes true, so the recording notification is removed along with the
                    // layout.
                    resetState(true);
                } else if (msg.what == Mp3Recorder.STATE_STARTED) {
                    showRecordingState();
                }
            }
        });
    }

    private void stopRecording() {
        // Stop and pause are disabled first, so further taps cannot stop the recorder again while
        // it shuts down.
        stopButton.setEnabled(false);
        pauseButton.setEnabled(false);

        stopRecordingOrPlayer(true);
    }

    private void showRecordingState() {
        recordButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);

        stopButton.setEnabled(true);
        startElapsedTimer();

        j activity = k();
        if (activity != null) {
            NotificationHelper.showRecordingNotification(activity);

            // The new file is passed to scanFile as soon as recording starts, and only when
            // addToSystemLibrary is set.
            if (AppSettings.addToSystemLibrary && currentFileName != null) {
                FileUtils.scanFile(activity, new File(StoragePaths.recordsDir, currentFileName).getAbsolutePath());
            }
        }

        // The amplitude starts at 0, so the meter shows no value from the previous recording.
        amplitudeView.setProgress(0);
        amplitudeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the stopped state, on recorder errors and after playback stops; only the playback
     * path passes false, leaving the notification alone.
     */
    private void resetState(boolean cancelNotification) {
        recordButton.setEnabled(true);
        recordButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        stopButton.setEnabled(false);

        // May be null if no recording has started a timer yet.
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        elapsedSeconds = 0;
        updateElapsedText();
        cancelBlink();
        if (currentFileName != null) {
            playButton.setEnabled(true);
        }

        j activity = k();
        if (cancelNotification && activity != null) {
            NotificationHelper.cancelRecordingNotification(activity);
        }

        amplitudeLayout.setVisibility(View.GONE);
    }

    /**
     * The timer passes false when storage runs low while paused: the recorder stops without
     * reloading the list or counting toward the rate dialog, and with no recording it only stops
     * playback.
     */
    protected void stopRecordingOrPlayer(boolean isRecordingComplete) {
        if (MainActivity.recorder.isRecording()) {
            // The layout is not reset here; that waits for the STATE_STOPPED message.
            MainActivity.recorder.stopRecording();
            if (isRecordingComplete) {
                new LoadRecordingsTask().execute();
                j activity = k();
                // The completed count is incremented first, and the new value decides whether the
                // dialog is shown.
                RateAppDialog.maybeShowRateDialog(activity, AppSettings.incrementCompletedRecordCounter(activity));
            }
        } else {
            MainActivity.playback.stop();
            if (isRecordingComplete) {
                resetState(false);
            }
        }
    }

    private void cancelBlink() {
        // Does nothing when k() returns null; when the recording is not paused it only takes the
        // lock.
        j activity = k();
        if (activity != null) {
            synchronized (activity) {
                if (blinkTimer != null) {
                    blinkTimer.cancel();
                    blinkTask.cancel();
                    blinkTimer = null;
                    pauseButton.setBackgroundResource(R.drawable.pause_button);
                    pauseButton.setTag(null);
                }
            }
        }
    }

    private AmplitudeListener createProgressListener() {
        return new AmplitudeListener() {
            @Override
            public void onAmplitude(final int progress) {
                // Values are passed to the view through runOnUiThread, and they are dropped when
                // k() returns null.
                j activity = k();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            amplitudeView.setProgress(progress);
                        }
                    });
                }
            }
        };
    }

    private void playRecording() {
        if (currentFileName != null) {
            // The path joins the directory and the name with "/"; a false result from play leads
            // to the toast and button reset below.
            if (!MainActivity.playback.play(playerLayout, StoragePaths.recordsDir + "/" + currentFileName, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    recordButton.setEnabled(true);
                    // Stop stays enabled if a recording is running, since it also ends the
                    // recording.
                    if (!MainActivity.recorder.isRecording()) {
                        stopButton.setEnabled(false);
                    }
                }
            })) {

                Toast.makeText(k(), R.string.record_was_removed, Toast.LENGTH_SHORT).show();

                playButton.setEnabled(false);
                stopButton.setEnabled(false);
                recordButton.setEnabled(true);
            }
        }
    }

    private void startElapsedTimer() {
        // Any earlier timer is cancelled, so only one ever ticks.
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        elapsedTimer = new Timer();
        elapsedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final j activity = k();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counts on the UI thread, where the counter is also reset, even while
                            // paused, so the next visible update catches up.
                            elapsedSeconds++;
                            if (!paused) {
                                updateElapsedText();
                                updateStatus();

                                // Storage is checked on every tick, so recording ends within about
                                // a second of storage running low.
                                if (FileUtils.isStorageLow()) {
                                    Toast.makeText(activity, activity.getString(R.string.free_memory_limit_proceed),
                                            Toast.LENGTH_LONG).show();
                                    stopRecording();
                                }
                            } else if (FileUtils.isStorageLow()) {
                                // While paused, low storage stops the recorder without the stop
                                // button steps.
                                stopRecordingOrPlayer(false);
                            }
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    private void updateElapsedText() {
        if (elapsedTimeText != null) {
            // The text is rebuilt from the second count, so a reset to 0 shows at once.
            elapsedTimeText.setText(FileUtils.formatDuration(elapsedSeconds));
        }
    }
}
