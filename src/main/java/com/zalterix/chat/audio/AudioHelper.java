package com.zalterix.chat.audio;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.util.NVToast;

/**
 * Voice-note checks for a chat screen.
 */
public class AudioHelper {
    private final NVFragment fragment;

    public AudioHelper(NVFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * While a voice or video call holds the audio (the device is in call or communication mode),
     * shows a toast and answers true: no voice note can be recorded then.
     */
    public boolean showAVChatOnToast() {
        AudioManager audio = (AudioManager) fragment.getContext().getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getMode();
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
            NVToast.makeText(fragment.getContext(), R.string.voice_note_in_call, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
