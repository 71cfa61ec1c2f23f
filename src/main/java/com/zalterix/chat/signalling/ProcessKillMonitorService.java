package com.zalterix.chat.signalling;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalterix.app.NVContext;
import com.zalterix.chat.rtc.RtcService;

/**
 * Runs while a channel screen was opened, to notice the app's task being swiped away: the main
 * channel is then left and its notification and floating window removed, so no one stays in a
 * channel whose app is gone.
 */
public class ProcessKillMonitorService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        RtcService rtcService = ((NVContext) getApplication()).getService("rtc");
        SignallingChannel channel = rtcService.getMainSigChannel();
        if (channel != null) {
            rtcService.exitAvChannel(channel.ndcId, channel.threadId);
        }
        rtcService.cleaningAttachedWindows();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
