package stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.util.JacksonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the live-layer presence server (not rebuilt), in process: it keeps who is active in
 * which action ("Typing", "Recording") on which target ("chat-thread/&lt;id&gt;"), and publishes each
 * start and end to the subscribers of the topics "users-start-&lt;action&gt;-at:&lt;id&gt;" and
 * "users-end-&lt;action&gt;-at:&lt;id&gt;" as JSON {"event": "join", "topic", "userList", "memberCount"}.
 * A run can make other users start or stop an action through reportActive / reportInactive.
 */
public class LiveLayerStandIn {
    public interface Connection {
        void onMessage(String json);
    }

    private static final Map<String, List<Connection>> subscribers = new HashMap<>();
    /** action|target -> uid -> user JSON */
    private static final Map<String, Map<String, ObjectNode>> active = new HashMap<>();

    public static synchronized void subscribe(String topic, Connection connection) {
        if (!subscribers.containsKey(topic)) subscribers.put(topic, new ArrayList<Connection>());
        subscribers.get(topic).add(connection);
    }

    public static synchronized void unsubscribe(String topic, Connection connection) {
        if (subscribers.containsKey(topic)) subscribers.get(topic).remove(connection);
    }

    /**
     * The user (profile JSON with "uid") starts the actions on the target.
     */
    public static void reportActive(String userJson, List<String> actions, String target) {
        report(userJson, actions, target, true);
    }

    public static void reportInactive(String userJson, List<String> actions, String target) {
        report(userJson, actions, target, false);
    }

    /**
     * Forgets every subscription and activity.
     */
    public static synchronized void reset() {
        subscribers.clear();
        active.clear();
    }

    private static void report(String userJson, List<String> actions, String target, boolean start) {
        ObjectNode user = JacksonUtils.readAs(userJson, ObjectNode.class);
        String uid = user.path("uid").asText();
        for (String action : actions) {
            List<Connection> to;
            String message;
            synchronized (LiveLayerStandIn.class) {
                String key = action + "|" + target;
                if (!active.containsKey(key)) active.put(key, new LinkedHashMap<String, ObjectNode>());
                Map<String, ObjectNode> users = active.get(key);
                boolean changed = start ? users.put(uid, user) == null : users.remove(uid) != null;
                if (!changed) continue;
                String topic = "users-" + (start ? "start" : "end") + "-" + action.toLowerCase() + "-at:"
                        + target.substring(target.lastIndexOf('/') + 1);
                ObjectNode event = JacksonUtils.createObjectNode();
                event.put("event", "join");
                event.put("topic", topic);
                ArrayNode list = event.putArray("userList");
                list.add(user);
                event.put("memberCount", users.size());
                message = event.toString();
                to = subscribers.containsKey(topic) ? new ArrayList<>(subscribers.get(topic)) : new ArrayList<Connection>();
            }
            for (Connection c : to) c.onMessage(message);
        }
    }
}
