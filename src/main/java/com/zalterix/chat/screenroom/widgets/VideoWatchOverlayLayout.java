/*
 * Derives a single note from three flags, each set by its own callback, which then calls update().
 * The highest-priority true flag picks the text, and the view hides itself when no flag is set.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.screenroom.PlayListChangeListener;
import com.zalterix.chat.screenroom.SRHostLoadingListener;
import com.zalterix.chat.screenroom.playlist.PlayListItem;

import java.util.List;

/**
 * The note over the video for the viewers: the host's bad connection, else the host loading, else
 * an empty playlist; none while the video plays well.
 */
public class VideoWatchOverlayLayout extends TextView implements PlayListChangeListener, SRHostLoadingListener {
    /**
     * Starts true, so the empty-playlist note shows before any playlist has been reported.
     */
    private boolean emptyPlayList = true;
    private boolean hostLoading;
    private boolean hostBadConnection;

    public VideoWatchOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        update();
    }

    @Override
    public void onPlayListChanged(List<PlayListItem> playList) {
        // A null list counts as empty.
        emptyPlayList = playList == null || playList.isEmpty();
        update();
    }

    @Override
    public void onHostLoading(boolean loading) {
        hostLoading = loading;
        update();
    }

    public void onHostBadConnection(boolean bad) {
        hostBadConnection = bad;
        update();
    }

    private void update() {
        // Priority is bad connection, then loading, then empty playlist. With bad connection and
        // loading both true, the bad-connection text shows. A result of 0 means nothing to say.
        int resId = hostBadConnection ? R.string.rtc_host_bad_connection : hostLoading ? R.string.rtc_host_loading
                : emptyPlayList ? R.string.rtc_playlist_empty : 0;
        setVisibility(resId == 0 ? GONE : VISIBLE);
        // While hidden, the old text is left in place.
        if (resId != 0) setText(resId);
    }
}
