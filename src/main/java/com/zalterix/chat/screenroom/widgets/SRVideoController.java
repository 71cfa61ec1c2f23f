/*
 * The controls are built in code in a fixed left-to-right order: title, play, seek bar, then the
 * playlist, minimize and close buttons, with the seek bar taking the leftover width. Play and the
 * seek bar appear only once their listener is set, so a controller without them shows just the
 * buttons. The play state lives in this view: a tap flips it and reports the new value, and
 * setPlaying sets it from outside. The setVisibility override tells registered listeners about
 * real visibility changes, including the auto-hide runnable's.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.screenroom.OnSeekPositionChangedListener;
import com.zalterix.chat.screenroom.PlayActionListener;
import com.zalterix.chat.screenroom.VideoButtonClickListener;
import com.zalterix.model.ChatThread;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's controls: the thread's title (in landscape), play/pause and the seek bar (for the
 * host), the playlist, minimize and close buttons. showAndAutoHide shows them for a few seconds.
 */
public class SRVideoController extends LinearLayout {
    /**
     * Time the controls stay up after the last showAndAutoHide call.
     */
    private static final long AUTO_HIDE_MILLIS = 3000;

    public interface VideoControllerVisibleChangeListener {
        void onVideoControllerVisibleChanged(boolean isVisible);
    }

    private final List<VideoControllerVisibleChangeListener> visibleListeners = new ArrayList<>();
    private final TextView title;
    private final Button play;
    private final SeekBar seekBar;
    private PlayActionListener playActionListener;
    private OnSeekPositionChangedListener seekListener;
    private VideoButtonClickListener buttonClickListener;
    /**
     * Only this view's notion of playing; it is not read back from the player.
     */
    private boolean playing;

    private final Runnable autoHide = new Runnable() {
        @Override
        public void run() {
            // Goes through the overridden setVisibility, so visibility listeners also hear the
            // auto-hide.
            setVisibility(GONE);
        }
    };

    public SRVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        title.setTextColor(getResources().getColor(R.color.rtc_text));
        title.setVisibility(GONE);
        addView(title);
        play = button(R.string.rtc_play);
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips first, so the listener gets the new value: a tap while paused
                // reports true.
                setPlaying(!playing);
                if (playActionListener != null) playActionListener.onPlayAction(playing);
            }
        });
        play.setVisibility(GONE);
        seekBar = new SeekBar(context);
        // A range of 1000 gives positions in steps of 0.001.
        seekBar.setMax(1000);
        seekBar.setVisibility(GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags are reported; setProgress changes arrive with fromUser false, so
                // pushing the player's position back does not trigger a seek. Progress 250 reports
                // 0.25.
                if (fromUser && seekListener != null) seekListener.onSeekPositionChanged(progress / 1000f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Zero width with weight 1 makes the seek bar fill whatever the buttons leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        button(R.string.rtc_playlist).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) buttonClickListener.openPlaylist();
            }
        });
        button(R.string.minimize_the_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) buttonClickListener.mini();
            }
        });
        button(R.string.rtc_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) buttonClickListener.close();
            }
        });
    }

    /**
     * Each button is appended at the end, so the order of calls in the constructor is the
     * on-screen order.
     */
    private Button button(int textRes) {
        Button b = new Button(getContext());
        b.setText(textRes);
        addView(b);
        return b;
    }

    public void setLandScape(boolean landscape) {
        title.setVisibility(landscape ? VISIBLE : GONE);
    }

    public void setChatThread(ChatThread thread) {
        title.setText(thread == null ? null : thread.title);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        play.setText(playing ? R.string.rtc_pause : R.string.rtc_play);
    }

    /**
     * The played position, 0..1.
     */
    public void setProgress(float position) {
        // 0.5 sets 500; the cast truncates, so 0.9999 sets 999.
        seekBar.setProgress((int) (position * 1000));
    }

    public void showAndAutoHide() {
        setVisibility(VISIBLE);
        // Removing the pending hide first restarts the timer, so repeated calls keep the controls
        // up for 3 s after the latest one.
        removeCallbacks(autoHide);
        postDelayed(autoHide, AUTO_HIDE_MILLIS);
    }

    /**
     * Play/pause shows once there is a listener (the host's controls).
     */
    public void setPlayActionListener(PlayActionListener listener) {
        this.playActionListener = listener;
        play.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void setOnSeekPositionChangedListener(OnSeekPositionChangedListener listener) {
        this.seekListener = listener;
        seekBar.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void setVideoButtonClickListener(VideoButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    public void addControllerVisibleChangeListener(VideoControllerVisibleChangeListener listener) {
        // The contains check stops a listener from being called twice per change.
        if (!visibleListeners.contains(listener)) visibleListeners.add(listener);
    }

    public void removeControllerVisibleChangeListener(VideoControllerVisibleChangeListener listener) {
        visibleListeners.remove(listener);
    }

    @Override
    public void setVisibility(int visibility) {
        // Compared before super runs, because afterwards getVisibility already returns the new
        // value.
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        // With no change no listener is called; going from INVISIBLE to GONE counts as a change
        // and reports false.
        for (int i = 0; changed && i < visibleListeners.size(); i++) {
            visibleListeners.get(i).onVideoControllerVisibleChanged(visibility == VISIBLE);
        }
    }
}
