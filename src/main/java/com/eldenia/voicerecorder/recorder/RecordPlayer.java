/*
 * Plays recordings through one MediaPlayer at a time. play stops any current player, prepares the
 * new file synchronously, starts it and shows the container; showPosition then rewrites the
 * position text on the main looper every half second until stop removes it and hides the
 * container. The paused flag follows togglePause, so isPlaying is false while a player is held but
 * paused.
 */
package com.eldenia.voicerecorder.recorder;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.utils.FileUtils;

import java.io.IOException;

/**
 * Plays one recording at a time and shows its position, "elapsed / total", in the container it
 * was given while playing or paused.
 */
public class RecordPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private RelativeLayout container;
    private boolean paused;

    /**
     * Reposts itself only while a player exists. For example, 65 s into a 200 s file it shows
     * "01:05 / 03:20".
     */
    private final Runnable showPosition = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                TextView position = (TextView) container.findViewById(R.id.player_position);
                position.setText(FileUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000)
                        + " / " + FileUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Stops whatever plays and starts the file at path. Returns false when it can't be opened.
     */
    public boolean play(RelativeLayout container, String path, final MediaPlayer.OnCompletionListener listener) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            player.release();
            return false;
        }
        // Completion first stops and hides the player, then tells the caller, so isPlaying is
        // already false inside the listener.
        player.setOnCompletionListener(mp -> {
            stop();
            listener.onCompletion(mp);
        });
        player.start();
        // The player is kept only once it has started; a file that fails to open leaves nothing
        // playing, since stop() already ran above.
        mediaPlayer = player;
        this.container = container;
        container.setVisibility(View.VISIBLE);
        showPosition.run();
        return true;
    }

    public void stop() {
        if (mediaPlayer != null) {
            handler.removeCallbacks(showPosition);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            container.setVisibility(View.GONE);
        }
        paused = false;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && !paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void togglePause() {
        if (mediaPlayer == null) {
            return;
        }
        if (paused) {
            mediaPlayer.start();
        } else {
            mediaPlayer.pause();
        }
        paused = !paused;
    }
}
