package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.util.ViewUtils;

/**
 * The video (and avatar) channel's participants: one tile each, sharing the height, with the
 * user's video view while the video is on and the name and state over it. In an avatar channel
 * the local tile carries the face detection hint unless hidden.
 */
public class VideoParticipantLayout extends RtcBaseLayout {
    private boolean hideFaceDetectView;
    private boolean localOnly;

    public VideoParticipantLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setHideFaceDetectView(boolean hide) {
        this.hideFaceDetectView = hide;
        render();
    }

    /**
     * Shows the local user's tile alone (beauty mode) or everyone.
     */
    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
        render();
    }

    @Override
    protected boolean shows(ChannelUserWrapper w) {
        return super.shows(w) && (!localOnly || isLocal(w));
    }

    @Override
    protected int cellHeight() {
        return 0;
    }

    @Override
    protected View createCell(ChannelUserWrapper w) {
        FrameLayout tile = new FrameLayout(getContext());
        if (w.userStatus != null && w.userStatus.view != null && !w.userStatus.isVideoMuted()) {
            ViewUtils.removeFromParent(w.userStatus.view);
            tile.addView(w.userStatus.view);
        }
        TextView label = label(w);
        if (w.userStatus != null && w.userStatus.isVideoMuted()) {
            label.append("\n" + getContext().getString(R.string.rtc_video_off));
        }
        tile.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        if (isLocal(w) && channel != null && channel.channelType == 3 && !hideFaceDetectView) {
            TextView faceDetect = new TextView(getContext());
            faceDetect.setText(R.string.rtc_face_detect_hint);
            faceDetect.setTextColor(getResources().getColor(R.color.rtc_text));
            tile.addView(faceDetect, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        return tile;
    }
}
