/*
 * The helper registers itself as the push receiver when built. Each push is read as JSON and
 * passes only if its type is "vvchatPermissionInvite" and its threadId matches the thread of the
 * main signalling channel from the "rtc" service; the invite listeners are then called in the
 * order they were added.
 */
package com.zalterix.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVContext;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.chat.video.overlay.VVchatPermissionInviteListener;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import stubs.PushStandIn;

/**
 * Receives the pushes that invite the user to present: an organizer's invite for the thread of
 * the channel the user is in reaches the invite listeners.
 */
public class PushInviteHelper implements PushStandIn.Receiver {
    private final NVContext context;
    private final List<VVchatPermissionInviteListener> listeners = new ArrayList<>();

    public PushInviteHelper(NVContext context) {
        this.context = context;
        // Pushes can reach onPush as soon as the constructor runs.
        PushStandIn.register(this);
    }

    public void addOrganizerInviteListener(VVchatPermissionInviteListener listener) {
        // A listener added twice is kept once, so it is called once per invite.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeOrganizerInviteListener(VVchatPermissionInviteListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onPush(String payload) {
        JsonNode push = JacksonUtils.readAs(payload, JsonNode.class);
        // A push that does not parse, or of any other type, is ignored.
        if (push == null || !"vvchatPermissionInvite".equals(JacksonUtils.nodeString(push, "type"))) return;
        SignallingChannel channel = ((RtcService) context.getService("rtc")).getMainSigChannel();
        // With no current channel, or a thread that differs, the invite is dropped.
        if (channel == null || !Utils.isEqualsNotNull(channel.threadId, JacksonUtils.nodeString(push, "threadId"))) return;
        // Iterating a copy lets a listener remove itself inside onInvited.
        for (VVchatPermissionInviteListener listener : new ArrayList<>(listeners)) {
            listener.onInvited();
        }
    }
}
