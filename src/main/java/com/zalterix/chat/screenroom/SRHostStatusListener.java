package com.zalterix.chat.screenroom;

public interface SRHostStatusListener {
    void onHostMutedChanged(boolean mute);

    /**
     * The host's mic level, 0..1.
     */
    void onHostMicIndicatorLevelChanged(float level);

    /**
     * The played video's progress, 0..1.
     */
    void onHostVideoProgress(float v);
}
