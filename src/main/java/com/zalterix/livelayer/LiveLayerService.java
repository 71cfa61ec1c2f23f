/*
 * Listeners are kept per topic in a map; the first listener of a topic opens its server
 * subscription and removing the last one closes it. One shared connection object receives every
 * topic's messages, posts them with Utils.post, and dispatch then routes each by its "topic"
 * field. The report calls identify the signed-in user by their profile written as JSON.
 */
package com.zalterix.livelayer;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.account.AccountService;
import com.zalterix.app.NVContext;
import com.zalterix.livelayer.ws.LiveLayerEventListener;
import com.zalterix.model.User;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.LiveLayerStandIn;

/**
 * Presence through the live layer: listeners subscribe to topics (one server subscription per
 * topic, however many listeners), events reach them on the main thread, and the signed-in user's
 * actions on a target are reported active or inactive.
 */
public class LiveLayerService {
    private final NVContext context;
    /**
     * A topic key exists only while its list has listeners; subscribe and unsubscribe rely on that
     * to know when to talk to the server.
     */
    private final Map<String, List<LiveLayerEventListener>> listeners = new HashMap<>();
    private final LiveLayerStandIn.Connection connection = new LiveLayerStandIn.Connection() {
        @Override
        public void onMessage(final String json) {
            Utils.post(new Runnable() {
                @Override
                public void run() {
                    // Dispatch runs after the post, so listener lookup happens on the same thread
                    // as the listeners' callbacks.
                    dispatch(json);
                }
            });
        }
    };

    public LiveLayerService(NVContext context) {
        this.context = context;
    }

    public void subscribe(String topic, LiveLayerEventListener listener) {
        List<LiveLayerEventListener> list = listeners.get(topic);
        if (list == null) {
            // The first listener of a topic creates its list and opens the one server
            // subscription.
            listeners.put(topic, list = new ArrayList<>());
            LiveLayerStandIn.subscribe(topic, connection);
        }
        // A listener added twice is kept once, so it hears each event once.
        if (!list.contains(listener)) list.add(listener);
    }

    public void unsubscribe(String topic, LiveLayerEventListener listener) {
        List<LiveLayerEventListener> list = listeners.get(topic);
        // Only the removal of a listener that was there counts; removing the last one drops the
        // topic and closes its subscription.
        if (list != null && list.remove(listener) && list.isEmpty()) {
            listeners.remove(topic);
            LiveLayerStandIn.unsubscribe(topic, connection);
        }
    }

    public void reportActive(List<String> actions, String target, Map<String, Object> params) {
        String me = me();
        // Without a signed-in profile nothing is reported.
        if (me != null) LiveLayerStandIn.reportActive(me, actions, target);
    }

    public void reportInactive(List<String> actions, String target, Map<String, Object> params) {
        String me = me();
        if (me != null) LiveLayerStandIn.reportInactive(me, actions, target);
    }

    private String me() {
        User user = ((AccountService) context.getService("account")).getUserProfile();
        return user == null ? null : JacksonUtils.writeAsString(user);
    }

    private void dispatch(String json) {
        JsonNode event = JacksonUtils.readAs(json, JsonNode.class);
        String topic = event.path("topic").asText();
        List<LiveLayerEventListener> list = listeners.get(topic);
        // A message for a topic with no listeners is dropped.
        if (list == null) return;
        int memberCount = event.path("memberCount").asInt();
        // Iterating a copy lets a listener unsubscribe during its callback without disturbing the
        // loop.
        for (LiveLayerEventListener l : new ArrayList<>(list)) {
            // The user list is parsed again for each listener, so each gets its own list.
            List<User> users = JacksonUtils.readListAs(event.path("userList").toString(), User.class);
            // Only "leave" counts as leaving; any other event value, or none, is reported as a
            // join.
            if ("leave".equals(event.path("event").asText())) l.onUserLeft(topic, users, memberCount);
            else l.onUserJoined(topic, users, memberCount);
        }
    }
}
