/*
 * One text line summing up the audience: it counts users whose joinRole is 2 and names up to three
 * of them in iteration order.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.signalling.ChannelUser;

import java.util.Collection;

/**
 * The row of the screening room's audience: how many watch and the first names.
 */
public class AudienceLayout extends TextView {
    private static final int NAMES = 3;

    public AudienceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void notifyUserChanged(Collection<ChannelUser> users) {
        StringBuilder names = new StringBuilder();
        int count = 0;
        for (ChannelUser u : users) {
            if (u.joinRole != 2) continue;
            // count rises for every audience member, so it is the full total even when names stop
            // at three or a profile is missing.
            if (count++ < NAMES && u.userProfile != null) {
                names.append(names.length() == 0 ? "" : ", ").append(u.userProfile.nickname());
            }
        }
        // Zero uses its own string; otherwise count picks the plural and is passed with names as
        // format arguments.
        setText(count == 0 ? getResources().getString(R.string.rtc_audience_none)
                : getResources().getQuantityString(R.plurals.rtc_audience, count, count, names));
        setVisibility(VISIBLE);
    }
}
