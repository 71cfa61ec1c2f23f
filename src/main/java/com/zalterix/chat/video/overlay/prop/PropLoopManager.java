/*
 * Each polled prop has one Loop runnable, stored in loops under the prop id, and that stored
 * instance is the loop's identity: an answer is acted on only while its Loop is still the one in
 * the map. All timing goes through schedule(), which cancels any pending post of the Loop before
 * posting again on the shared Utils.handler, so a prop has at most one queued poll. pause()
 * cancels the posts but keeps the map, and resume() polls every kept prop at once.
 */
package com.zalterix.chat.video.overlay.prop;

import com.zalterix.app.NVApplication;
import com.zalterix.app.NVContext;
import com.zalterix.chat.video.overlay.PropInfo;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.Utils;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Polls the task of each prop still being created (GET /chat/props/{id}/task) every few seconds
 * until it is SUCCESS or FAILED. Each answer goes out on the app's notification bus as a
 * PropInfoLite (action ACTION_PROP_TASK), for PropInfoManager.updatePropInfo through the screen that
 * owns the manager.
 */
public class PropLoopManager {
    /**
     * The notification action that listeners match to pick out task answers.
     */
    public static final String ACTION_PROP_TASK = "propTask";
    /**
     * The delay between polls in milliseconds, as postDelayed takes it: 3000 ms is 3 seconds.
     */
    public static final long INTERVAL = 3000;

    private final NVContext context;
    /**
     * Prop id to its current Loop; an entry means the prop is being polled.
     */
    private final Map<String, Runnable> loops = new HashMap<>();
    /**
     * While true, schedule() only cancels, so nothing is posted; the loops stay for resume().
     */
    private boolean paused;

    public PropLoopManager(NVContext context) {
        this.context = context;
    }

    public void startLoop(PropInfo info) {
        // A prop that is already polled keeps its loop, so a second start does not double the
        // rate; the first poll comes one interval later, not at once.
        if (info == null || info.id == null || loops.containsKey(info.id)) return;
        loops.put(info.id, new Loop(info.id));
        schedule(info.id, INTERVAL);
    }

    private class Loop implements Runnable {
        final String id;

        Loop(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            ApiService api = context.getService("api");
            api.exec(ApiRequest.builder().path("/chat/props/" + id + "/task").verify(1).build(),
                    new ApiResponseListener<PropInfoLite>(PropInfoLite.class) {
                        @Override
                        public void onFinish(ApiRequest req, PropInfoLite lite) {
                            // An answer to a loop that was stopped or restarted meanwhile is dropped.
                            if (loops.get(id) != Loop.this) return;
                            // SUCCESS or FAILED ends the loop, but the notification below still
                            // goes out, so listeners see the final state.
                            if (lite.status == PropInfo.P2A_TASK_STATUS_SUCCESS || lite.status == PropInfo.P2A_TASK_STATUS_FAILED) {
                                loops.remove(id);
                            } else {
                                schedule(id, INTERVAL);
                            }
                            ((NVApplication) context.getContext().getApplicationContext())
                                    .sendNotification(new Notification(ACTION_PROP_TASK, lite));
                        }

                        @Override
                        public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                           ApiResponse resp, Throwable t) {
                            // A failed request is retried at the same interval while this loop is
                            // current, and sends no notification.
                            if (loops.get(id) == Loop.this) schedule(id, INTERVAL);
                        }
                    });
        }
    }

    private void schedule(String id, long delay) {
        Runnable poll = loops.get(id);
        // An id with no loop (never started or already stopped) is ignored.
        if (poll == null) return;
        // Cancelling first makes a forced or resumed poll replace the queued one rather than add a
        // second.
        Utils.handler.removeCallbacks(poll);
        if (!paused) Utils.handler.postDelayed(poll, delay);
    }

    public void stopLoop(PropInfo info) {
        // An answer already in flight is then dropped by the identity check in onFinish.
        Runnable poll = info == null ? null : loops.remove(info.id);
        if (poll != null) Utils.handler.removeCallbacks(poll);
    }

    public void stopAllLooper() {
        for (Runnable poll : loops.values()) Utils.handler.removeCallbacks(poll);
        loops.clear();
    }

    /**
     * Polls this prop now rather than at its next turn.
     */
    public void forceRefreshLoop(String propId) {
        // Does nothing for a prop that is not polled, or while paused.
        schedule(propId, 0);
    }

    public void pause() {
        paused = true;
        // A request in flight still answers; its schedule() call posts nothing while paused, so
        // that prop waits for resume().
        for (Runnable poll : loops.values()) Utils.handler.removeCallbacks(poll);
    }

    public void resume() {
        paused = false;
        for (String id : loops.keySet()) schedule(id, 0);
    }
}
