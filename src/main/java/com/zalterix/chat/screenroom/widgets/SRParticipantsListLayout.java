package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.video.layout.RtcBaseLayout;

/**
 * The screening room's presenters other than the host, in a row, and an empty seat at the end: a
 * tap on a presenter or on the seat goes to the ParticipantItemClickListener (the seat is
 * joinable while the local user is not a presenter).
 */
public class SRParticipantsListLayout extends RtcBaseLayout {

    public interface ParticipantItemClickListener {
        void onParticipantItemClicked(ChannelUserWrapper channelUserWrapper, boolean isJoinable);
    }

    private ParticipantItemClickListener itemClickListener;
    private boolean hideViews;
    private int permissionAction;

    public SRParticipantsListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setParticipantItemClickListener(ParticipantItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The room's permission action; 2: a participant joins with the video off.
     */
    public void setPermissionAction(int permissionAction) {
        this.permissionAction = permissionAction;
        render();
    }

    public void setHideViews(boolean hide) {
        this.hideViews = hide;
        render();
    }

    private boolean isJoinable() {
        return channel != null && channel.joinRole != 1;
    }

    @Override
    protected void render() {
        super.render();
        TextView seat = new TextView(getContext());
        seat.setText(!isJoinable() ? R.string.rtc_seat_empty : permissionAction == 2 ? R.string.rtc_seat_join_video_off
                : R.string.rtc_seat_join);
        seat.setTextColor(getResources().getColor(R.color.rtc_text));
        seat.setBackgroundColor(getResources().getColor(R.color.rtc_cell_empty));
        seat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onParticipantItemClicked(null, isJoinable());
            }
        });
        addView(seat, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(hideViews ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected boolean shows(ChannelUserWrapper w) {
        return super.shows(w) && (w.channelUser == null || !w.channelUser.isHost);
    }

    @Override
    protected void onCellClicked(ChannelUserWrapper w) {
        if (itemClickListener != null) itemClickListener.onParticipantItemClicked(w, false);
    }
}
