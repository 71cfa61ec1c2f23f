package stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Utils;

/**
 * Stand-in for push delivery (not rebuilt), in process: the app registers one receiver, and each
 * push (a JSON payload) reaches it on the main thread. A run sends an organizer's invite to
 * present in a thread's channel through deliverOrganizerInvite.
 */
public class PushStandIn {
    public interface Receiver {
        void onPush(String payload);
    }

    private static Receiver receiver;

    public static synchronized void register(Receiver r) {
        receiver = r;
    }

    /**
     * The push {"type": "vvchatPermissionInvite", "threadId", "organizerUid"}.
     */
    public static void deliverOrganizerInvite(String threadId, String organizerUid) {
        ObjectNode push = JacksonUtils.createObjectNode();
        push.put("type", "vvchatPermissionInvite");
        push.put("threadId", threadId);
        push.put("organizerUid", organizerUid);
        final String payload = push.toString();
        final Receiver to;
        synchronized (PushStandIn.class) {
            to = receiver;
        }
        if (to != null) Utils.post(() -> to.onPush(payload));
    }
}
