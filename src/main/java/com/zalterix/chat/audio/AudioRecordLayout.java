/*
 * Runs a touch-driven cycle over three statuses. ACTION_DOWN starts the MediaRecorder and the
 * once-a-second tick. Moves switch between recording and release-to-cancel by whether the finger
 * is above the button's top edge, and UP or CANCEL stop. The recorder, file, startTime and warned
 * fields belong to one recording at a time: start sets them and stop releases the recorder. On
 * each stop, listeners hear in a fixed order: the status change, onRecordEnd, the outcome (too
 * short, cancelled or finished), and last the event-finish listeners.
 */
package com.zalterix.chat.audio;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.RecordEventFinishListener;
import com.zalterix.chat.RecordFinishListener;
import com.zalterix.chat.RecordInfoListener;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The voice-note panel: holding its button records with MediaRecorder; releasing sends the file
 * (media type 110) with its duration, unless it is shorter than MIN_DURATION or the finger was
 * moved up off the button to cancel. A recording stops by itself at MAX_DURATION.
 */
public class AudioRecordLayout extends FrameLayout {
    /**
     * Idle shows the hold-to-talk label; only the other two statuses let move, up and cancel
     * events act.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RECORDING = 1;
    public static final int STATUS_RELEASE_TO_CANCEL = 2;
    /**
     * Both durations are in milliseconds of SystemClock.elapsedRealtime, which keeps counting in
     * deep sleep and ignores wall-clock changes.
     */
    public static final long MIN_DURATION = 1000;
    public static final long MAX_DURATION = 60000;
    /**
     * onBeyondMaxOver fires once the elapsed time reaches MAX_DURATION - WARN_BEFORE_MAX, that is
     * 60000 - 10000 = 50000 ms.
     */
    private static final long WARN_BEFORE_MAX = 10000;

    public interface OnStatusChangeListener {
        void onStatusChange(int status);
    }

    public interface OnRecordTimeChangeListener {
        void onRecordTimeChange(long elapsed);
    }

    /**
     * Added listeners are never removed here, and each list is walked in the order the listeners
     * were added.
     */
    private final List<OnStatusChangeListener> statusListeners = new ArrayList<>();
    private final List<OnRecordTimeChangeListener> timeListeners = new ArrayList<>();
    private final List<RecordInfoListener> infoListeners = new ArrayList<>();
    private final List<RecordEventFinishListener> eventFinishListeners = new ArrayList<>();
    /**
     * Only one finish listener is kept; setting another replaces it.
     */
    private RecordFinishListener finishListener;

    private final TextView recordButton;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private int status = STATUS_IDLE;
    /**
     * Makes the 50-second warning fire once per recording; start clears it.
     */
    private boolean warned;

    /**
     * Runs on Utils' handler from one second after start until stop removes it or it stops the
     * recording itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - startTime;
            // Time listeners hear the elapsed time on each tick, including the final one at or
            // past MAX_DURATION.
            for (OnRecordTimeChangeListener l : timeListeners) l.onRecordTimeChange(elapsed);
            if (elapsed >= MAX_DURATION) {
                for (RecordInfoListener l : infoListeners) l.onBeyondMaxDuration();
                // Reaching the limit sends the recording rather than discarding it, because
                // stop(false) with a duration of at least 60000 ms passes the MIN_DURATION check.
                stop(false);
                return;
            }
            if (!warned && elapsed >= MAX_DURATION - WARN_BEFORE_MAX) {
                warned = true;
                for (RecordInfoListener l : infoListeners) l.onBeyondMaxOver();
            }
            // Delays to the next whole second of recording so ticks do not drift: at elapsed 2030
            // the delay is 970, so the next tick lands near 3000.
            Utils.postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    public AudioRecordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button is built in code and centred at the record_button_size dimension in both
        // directions.
        recordButton = new TextView(context);
        recordButton.setId(R.id.record_button);
        recordButton.setText(R.string.record_hold_to_talk);
        recordButton.setGravity(Gravity.CENTER);
        recordButton.setTextColor(Color.WHITE);
        recordButton.setBackgroundResource(R.drawable.record_button);
        int size = getResources().getDimensionPixelSize(R.dimen.record_button_size);
        addView(recordButton, new LayoutParams(size, size, Gravity.CENTER));
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getY is relative to the button, so a negative value means the finger is
                        // above its top edge. A failed start leaves the status idle, so the rest
                        // of that gesture is ignored.
                        if (status != STATUS_IDLE) setStatus(event.getY() < 0 ? STATUS_RELEASE_TO_CANCEL : STATUS_RECORDING);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing while the cancel label shows discards the recording; releasing
                        // while recording sends it.
                        if (status != STATUS_IDLE) stop(status == STATUS_RELEASE_TO_CANCEL);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A gesture the system takes away always discards the recording.
                        if (status != STATUS_IDLE) stop(true);
                        break;
                }
                // Consuming every event, ACTION_DOWN included, is what makes the button receive
                // the MOVE, UP and CANCEL events of the same gesture.
                return true;
            }
        });
    }

    public void addOnStatusChangeListener(OnStatusChangeListener l) {
        statusListeners.add(l);
    }

    public void addOnRecordTimeChangeListener(OnRecordTimeChangeListener l) {
        timeListeners.add(l);
    }

    public void setRecordFinishListener(RecordFinishListener l) {
        finishListener = l;
    }

    public void addRecordInfoListener(RecordInfoListener l) {
        infoListeners.add(l);
    }

    public void addRecordEventFinishListener(RecordEventFinishListener l) {
        eventFinishListeners.add(l);
    }

    private void setStatus(int status) {
        // MOVE calls this on every event, so the early return keeps listeners from hearing the
        // same status repeatedly.
        if (this.status == status) return;
        this.status = status;
        recordButton.setText(status == STATUS_IDLE ? R.string.record_hold_to_talk
                : status == STATUS_RECORDING ? R.string.record_release_to_send : R.string.record_release_to_cancel);
        // Only the recording status marks the button activated; release-to-cancel does not.
        recordButton.setActivated(status == STATUS_RECORDING);
        for (OnStatusChangeListener l : statusListeners) l.onStatusChange(status);
    }

    private void start() {
        // Each recording goes to a new cache file named by the current millisecond time, so a new
        // start never reuses the previous file.
        file = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.w("cannot record: " + e);
            recorder.release();
            recorder = null;
            for (RecordInfoListener l : infoListeners) l.onRecordCancel();
            return;
        }
        // The start time is taken only after recorder.start succeeds, so setup time is not counted
        // in the duration.
        startTime = SystemClock.elapsedRealtime();
        warned = false;
        setStatus(STATUS_RECORDING);
        for (RecordInfoListener l : infoListeners) l.onRecordStart(startTime);
        Utils.postDelayed(tick, 1000);
    }

    private void stop(boolean cancel) {
        // Removing the tick first means a pending tick cannot call stop again after the recorder
        // has been cleared.
        Utils.handler.removeCallbacks(tick);
        // The duration is measured before the recorder is stopped. A release at 4500 ms while
        // recording ends in onRecordFinish(uri, 4500, 110).
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; that
            // case is treated like a cancel below.
            recorder.stop();
        } catch (RuntimeException e) {
            recorded = false; // stopped before anything was recorded
        }
        recorder.release();
        recorder = null;
        setStatus(STATUS_IDLE);
        for (RecordInfoListener l : infoListeners) l.onRecordEnd();
        // The too-short check comes first but applies only when not cancelling. A 600 ms release
        // to send gives onMessageTooShort, while a 600 ms cancel gives onRecordCancel.
        if (!cancel && duration < MIN_DURATION) {
            file.delete();
            for (RecordInfoListener l : infoListeners) l.onMessageTooShort();
        } else if (cancel || !recorded) {
            file.delete();
            for (RecordInfoListener l : infoListeners) l.onRecordCancel();
        } else if (finishListener != null) {
            finishListener.onRecordFinish(Uri.fromFile(file), duration, 110);
        }
        for (RecordEventFinishListener l : eventFinishListeners) l.onRecordEnd();
    }
}
