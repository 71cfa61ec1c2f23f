package com.zalterix.video.ui;

import android.view.SurfaceView;

/**
 * A channel user's media status: the view that renders the user, mute states, speaker mode, the
 * volume (0..255) and the network quality (0 good, 1 bad, 2 broken).
 */
public class UserStatusData {
    public int uid;
    public SurfaceView view;
    public int volume;
    public boolean voiceMuted;
    public boolean videoMuted;
    public boolean speakerMode;
    public int networkQuality;

    public UserStatusData(int uid, SurfaceView view, int volume) {
        this.uid = uid;
        this.view = view;
        this.volume = volume;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public boolean isVoiceMuted() {
        return voiceMuted;
    }

    public void setVoiceMuted(boolean voiceMuted) {
        this.voiceMuted = voiceMuted;
    }

    public boolean isSpeakerMode() {
        return speakerMode;
    }

    public boolean isBadNetwork() {
        return networkQuality != 0;
    }

    /**
     * The level (0..4) a volume of 0..256 shows as: 0 for silence, then one level a quarter.
     */
    public static int getVolumeLevel(int volume) {
        if (volume <= 0) return 0;
        return Math.min(4, volume * 4 / 256 + 1);
    }

    @Override
    public String toString() {
        return "UserStatusData{uid=" + uid + ", voiceMuted=" + voiceMuted + ", videoMuted=" + videoMuted
                + ", volume=" + volume + ", network=" + networkQuality + "}";
    }
}
