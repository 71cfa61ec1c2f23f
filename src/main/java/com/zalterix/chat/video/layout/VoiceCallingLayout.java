/*
 * Two centred lines, the called user's nickname and a status string; updateStatus turns an integer
 * call status into one string resource, with several codes sharing a string.
 */
package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.model.User;

/**
 * A private call as its launcher sees it: whom it calls and the call's status.
 */
public class VoiceCallingLayout extends LinearLayout {
    /**
     * Added in this order in the constructor, so the name sits above the status.
     */
    private final TextView target;
    private final TextView status;

    public VoiceCallingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        target = new TextView(context);
        status = new TextView(context);
        target.setTextColor(getResources().getColor(R.color.rtc_text));
        status.setTextColor(getResources().getColor(R.color.rtc_text));
        addView(target);
        addView(status);
    }

    public void setTarget(User user) {
        // A null user clears the name rather than keeping the previous one.
        target.setText(user == null ? "" : user.nickname());
    }

    /**
     * Shows a call status of CallScreenService.
     */
    public void updateStatus(int callStatus) {
        int resId;
        // 0 and 1 both show calling; codes not listed here, such as 4, 5, 6, 9 or negative ones,
        // fall to ended.
        switch (callStatus) {
            case 0:
            case 1:
                resId = R.string.rtc_call_status_calling;
                break;
            case 2:
                resId = R.string.rtc_call_status_connected;
                break;
            case 3:
                resId = R.string.rtc_call_status_cancelled;
                break;
            case 7:
                resId = R.string.rtc_call_status_declined;
                break;
            case 8:
                resId = R.string.rtc_call_status_no_answer;
                break;
            case 10:
                resId = R.string.rtc_call_status_busy;
                break;
            default:
                resId = R.string.rtc_call_status_ended;
                break;
        }
        // A resource id is resolved to its string in the current locale.
        status.setText(resId);
    }
}
