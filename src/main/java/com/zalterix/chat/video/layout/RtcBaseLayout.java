/*
 * Keeps the channel's users in a SparseArray keyed by channel uid, fed by the RtcDataUpdateHandler
 * callbacks, and redraws every cell after each change. Whole-list updates replace the array. List
 * and volume updates merge into it. A single-user update only touches users already present. The
 * local user is recognised by channel uid or profile uid. Subclasses choose who gets a cell, its
 * height, its view and the tap action through shows, cellHeight, createCell and onCellClicked.
 */
package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.VVChatUserDialog;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.model.User;
import com.zalterix.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The presenters of a channel, one cell each in channel uid order, rebuilt on every change. A
 * cell shows the user's name and state and reports a tap to the UserClickedListener.
 */
public abstract class RtcBaseLayout extends LinearLayout implements RtcDataUpdateHandler {

    public interface UserClickedListener {
        void onUserClicked(ChannelUserWrapper user, String threadId);
    }

    /**
     * Set only by a whole-list update. isLocal also matches against its channelUid.
     */
    protected SignallingChannel channel;
    /**
     * A SparseArray keeps its keys sorted, so cells appear in ascending channel uid order.
     */
    protected final SparseArray<ChannelUserWrapper> users = new SparseArray<>();
    /**
     * Never null, because a null update becomes an empty set. A set passed in is kept, not copied.
     */
    protected Set<String> mutedUsers = new HashSet<>();
    protected VVChatUserDialog.VVProfileClickListener profileClickListener;
    protected UserClickedListener userClickedListener;
    protected String threadId;
    protected String localUid;
    protected boolean isLauncher;
    /**
     * Stays -1 until set.
     */
    protected int localChannelUid = -1;

    public RtcBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVVProfileClickListener(VVChatUserDialog.VVProfileClickListener listener) {
        this.profileClickListener = listener;
    }

    public void setUserClickedListener(UserClickedListener listener) {
        this.userClickedListener = listener;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setLocalUid(String localUid) {
        this.localUid = localUid;
        // Redraws so the "you" note moves to the right cell.
        render();
    }

    /**
     * The local user started the channel or call.
     */
    public void setIsLauncher(boolean isLauncher) {
        this.isLauncher = isLauncher;
    }

    public void setLocalChannelUid(int localChannelUid) {
        this.localChannelUid = localChannelUid;
        render();
    }

    @Override
    public void notifyUserWrapperListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList) {
        this.channel = channel;
        // Clearing first makes users missing from the new list lose their cells.
        users.clear();
        put(userWrapperList);
    }

    @Override
    public void notifyLocalMuteUserListChanged(Set<String> userList) {
        mutedUsers = userList == null ? new HashSet<String>() : userList;
        render();
    }

    @Override
    public void notifyUserDataChanged(SignallingChannel channel, ChannelUserWrapper userWrapper) {
        // An unknown channel uid is ignored and nothing is redrawn, so this update cannot add a
        // user.
        if (userWrapper != null && users.get(userWrapper.channelUid) != null) {
            users.put(userWrapper.channelUid, userWrapper);
            render();
        }
    }

    @Override
    public void notifyUserDataListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList) {
        put(userWrapperList);
    }

    @Override
    public void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> audioVolumeInfo) {
        // Whole wrappers replace the entries with the same key.
        put(audioVolumeInfo);
    }

    private void put(SparseArray<ChannelUserWrapper> list) {
        // A null list skips the loop, but render still runs.
        for (int i = 0; list != null && i < list.size(); i++) {
            users.put(list.keyAt(i), list.valueAt(i));
        }
        render();
    }

    public boolean isLocal(ChannelUserWrapper w) {
        User u = w.channelUser == null ? null : w.channelUser.userProfile;
        // Three separate matches. Example: with localChannelUid 7, a wrapper with uid 7 counts as
        // local even without a profile.
        return w.channelUid == localChannelUid || (channel != null && w.channelUid == channel.channelUid)
                || (u != null && Utils.isEqualsNotNull(u.uid, localUid));
    }

    /**
     * The cell's text: name, "(you)", and the mute, network and speaking state.
     */
    public String describe(ChannelUserWrapper w) {
        User u = w.channelUser == null ? null : w.channelUser.userProfile;
        // Without a profile, the cell shows the channel uid number.
        StringBuilder sb = new StringBuilder(u == null ? String.valueOf(w.channelUid) : u.nickname());
        if (isLocal(w)) sb.append(' ').append(getContext().getString(R.string.rtc_you));
        if (u != null && mutedUsers.contains(u.uid)) sb.append(" · ").append(getContext().getString(R.string.rtc_muted_by_you));
        if (w.userStatus != null) {
            // Mic-off outranks speaking. A muted user with volume above 0 shows as mic off.
            if (w.userStatus.isVoiceMuted()) sb.append(" · ").append(getContext().getString(R.string.rtc_mic_off));
            else if (w.userStatus.volume > 0) sb.append(" · ").append(getContext().getString(R.string.rtc_speaking));
            if (w.userStatus.isBadNetwork()) sb.append(" · ").append(getContext().getString(R.string.rtc_bad_network));
        }
        // Any non-zero status adds the connecting note.
        if (w.status != 0) sb.append(" · ").append(getContext().getString(R.string.rtc_connecting));
        return sb.toString();
    }

    protected TextView label(ChannelUserWrapper w) {
        TextView tv = new TextView(getContext());
        tv.setText(describe(w));
        tv.setTextColor(getResources().getColor(R.color.rtc_text));
        tv.setGravity(Gravity.CENTER);
        int pad = getResources().getDimensionPixelSize(R.dimen.rtc_padding);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    protected void render() {
        // Every change rebuilds all cells, so cell views keep no state between updates.
        removeAllViews();
        for (int i = 0; i < users.size(); i++) {
            final ChannelUserWrapper w = users.valueAt(i);
            if (!shows(w)) continue;
            View cell = createCell(w);
            // Uses the same rule as the text: a cell is highlighted only for volume above 0 with
            // the mic on.
            cell.setBackgroundColor(getResources().getColor(w.userStatus != null && w.userStatus.volume > 0
                    && !w.userStatus.isVoiceMuted() ? R.color.rtc_cell_speaking : R.color.rtc_cell));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCellClicked(w);
                }
            });
            // Horizontally, cells share the width equally. Vertically, the height is cellHeight(),
            // with weight 1 only when that height is 0. The base value, WRAP_CONTENT, gives weight
            // 0.
            LayoutParams lp = getOrientation() == HORIZONTAL ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, cellHeight(), cellHeight() == 0 ? 1 : 0);
            // The margins are raw pixels, not dp.
            lp.setMargins(2, 2, 2, 2);
            addView(cell, lp);
        }
    }

    /**
     * Whether the user gets a cell: the presenters do.
     */
    protected boolean shows(ChannelUserWrapper w) {
        // Wrappers without user data still get a cell.
        return w.channelUser == null || w.channelUser.joinRole == 1;
    }

    /**
     * The height of a cell in a vertical layout; 0 shares the height among the cells.
     */
    protected int cellHeight() {
        return LayoutParams.WRAP_CONTENT;
    }

    protected View createCell(ChannelUserWrapper w) {
        return label(w);
    }

    protected void onCellClicked(ChannelUserWrapper w) {
        if (userClickedListener != null) {
            // Passes null if setThreadId was never called.
            userClickedListener.onUserClicked(w, threadId);
        }
    }
}
