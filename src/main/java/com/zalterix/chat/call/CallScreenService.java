package com.zalterix.chat.call;

import android.content.Context;
import android.media.AudioManager;

import com.zalterix.app.NVContext;
import com.zalterix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import stubs.RtcStandIn;

/**
 * The private call's status as the caller sees it: 1 calling (the ringback plays until answered
 * or muted), 2 answered, 3 hung up, 6 ended by the server, 7 and 10 ended from the other side before
 * an answer, 8 no answer; and its listeners.
 * While calling, the local status monitor turns the call to 8 after NO_ANSWER_MS, and a second
 * presenter in the call's channel turns it to 2.
 */
public class CallScreenService {
    public static final long NO_ANSWER_MS = 60000;

    private final NVContext context;
    private final List<CallStatusChangeListener> listeners = new ArrayList<>();
    private int curStatus;
    private int communityId;
    private String threadId;
    private boolean muteOn;
    private boolean speakerOn;

    private final Runnable noAnswerMonitor = new Runnable() {
        @Override
        public void run() {
            if (curStatus == 1) updateStatus(8);
        }
    };

    public CallScreenService(NVContext context) {
        this.context = context;
    }

    public int getCurStatus() {
        return curStatus;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * The call was hung up here.
     */
    public boolean isEnding() {
        return curStatus == 3;
    }

    public void configCallScreenService(int ndcId, String threadId) {
        this.communityId = ndcId;
        this.threadId = threadId;
    }

    public void updateStatus(int status, int communityId, String threadId) {
        configCallScreenService(communityId, threadId);
        updateStatus(status);
    }

    public void updateStatus(int status) {
        curStatus = status;
        Utils.handler.removeCallbacks(noAnswerMonitor);
        if (status == 1) Utils.postDelayed(noAnswerMonitor, NO_ANSWER_MS);
        RtcStandIn.ringbackPlaying = status == 1 && !muteOn;
        for (CallStatusChangeListener listener : new ArrayList<>(listeners)) {
            listener.onCallStatusChanged(status);
        }
    }

    /**
     * Forgets the previous call: no monitor, no status, no thread.
     */
    public void removeLocalStatusMonitor() {
        Utils.handler.removeCallbacks(noAnswerMonitor);
        RtcStandIn.ringbackPlaying = false;
        curStatus = 0;
        threadId = null;
    }

    /**
     * The channel of the thread has this many presenters; the callee's arrival answers the call.
     */
    public void onPresenterCountChanged(String threadId, int presenters) {
        if (curStatus == 1 && presenters >= 2 && Utils.isEqualsNotNull(threadId, this.threadId)) {
            updateStatus(2);
        }
    }

    public void registerStatusChangeListener(CallStatusChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterStatusChangeListener(CallStatusChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Mutes or unmutes the ringback.
     */
    public void switchMusicPlayStatus() {
        muteOn = !muteOn;
        RtcStandIn.ringbackPlaying = curStatus == 1 && !muteOn;
    }

    public boolean isMuteOn() {
        return muteOn;
    }

    public void switchSpeaker() {
        speakerOn = !speakerOn;
        AudioManager audioManager = (AudioManager) context.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.setSpeakerphoneOn(speakerOn);
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }
}
