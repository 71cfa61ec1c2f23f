package stubs;

import android.os.SystemClock;

import com.zalterix.util.Utils;

/**
 * Stand-in for the screening room's video player (not rebuilt): playback state only, nothing is
 * decoded. The opened video's position advances with the clock while it plays; opening and
 * seeking buffer for LOAD_MS first; the end stops it. Each change, and each TICK_MS of playing,
 * is told to the listener on the main thread.
 */
public class VideoPlayerStandIn {
    public interface Listener {
        void onPlayerStateChanged();
    }

    public static final long LOAD_MS = 500;
    public static final long TICK_MS = 1000;

    public String url;
    public long duration;
    public boolean playing;
    public boolean buffering;

    private final Listener listener;
    private long position;
    private long since;
    private int load;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playing && !buffering && getPosition() >= duration) {
                fold();
                playing = false;
            }
            changed();
        }
    };

    public VideoPlayerStandIn(Listener listener) {
        this.listener = listener;
    }

    public void open(String url, long duration) {
        this.url = url;
        this.duration = duration;
        playing = false;
        position = 0;
        startBuffering();
    }

    public void play() {
        if (url == null) return;
        fold();
        playing = true;
        changed();
    }

    public void pause() {
        fold();
        playing = false;
        changed();
    }

    public void seekTo(long ms) {
        fold();
        position = Math.max(0, Math.min(duration, ms));
        startBuffering();
    }

    public long getPosition() {
        long p = playing && !buffering ? position + SystemClock.uptimeMillis() - since : position;
        return Math.min(duration, p);
    }

    /**
     * The position as a part of the duration, 0..1.
     */
    public float getProgress() {
        return duration == 0 ? 0 : getPosition() / (float) duration;
    }

    private void fold() {
        position = getPosition();
        since = SystemClock.uptimeMillis();
    }

    private void startBuffering() {
        buffering = true;
        final int token = ++load;
        changed();
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != load) return;
                buffering = false;
                since = SystemClock.uptimeMillis();
                changed();
            }
        }, LOAD_MS);
    }

    private void changed() {
        Utils.handler.removeCallbacks(tick);
        if (playing && !buffering) Utils.postDelayed(tick, Math.min(TICK_MS, Math.max(1, duration - getPosition())));
        listener.onPlayerStateChanged();
    }
}
