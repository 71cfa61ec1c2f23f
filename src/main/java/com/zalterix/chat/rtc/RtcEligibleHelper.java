package com.zalterix.chat.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.zalterix.amino.R;
import com.zalterix.util.dialog.AlertDialog;

/**
 * Whether a live channel may start now: not while the phone is in a call.
 */
public class RtcEligibleHelper {
    private final Context context;

    public RtcEligibleHelper(Context context) {
        this.context = context;
    }

    /**
     * True when eligible; otherwise says why in a dialog whose button runs onNotEligible.
     */
    public boolean checkEligible(final View.OnClickListener onNotEligible) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null || audioManager.getMode() != AudioManager.MODE_IN_CALL) {
            return true;
        }
        AlertDialog dialog = new AlertDialog(context);
        dialog.setMessage(context.getString(R.string.rtc_not_eligible_in_call));
        dialog.addButton(android.R.string.ok, AlertDialog.STYLE_POSITIVE, onNotEligible);
        dialog.setCancelable(false);
        dialog.show();
        return false;
    }
}
