package com.eldenia.voicerecorder.recorder;

/**
 * Told the input level while recording, from 0 to 100; called on the recorder's thread.
 */
public interface AmplitudeListener {
    /**
     * Peak level of the last chunk read; views must be changed on the main thread, not here.
     */
    void onAmplitude(int progress);
}
