package com.zalterix.model;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * A chat thread: type 0 one-to-one, 1 group, 2 public. membershipStatus 1 member, 3 waiting for
 * approval; status 9 disabled by a moderator; condition 2 the author is absent; alertOption 2 silent.
 */
public class ChatThread extends NVObject {
    public String threadId;
    public String uid;
    public String title;
    public int type;
    public int membershipStatus;
    public int membersCount;
    public int status;
    public int condition;
    public int alertOption;
    public String content;
    public Media background;
    public ObjectNode extensions;
    /**
     * The members' profiles, as the server sums them up.
     */
    public List<User> membersSummary;

    @Override
    public String id() {
        return threadId;
    }

    @Override
    public int objectType() {
        return 12;
    }

    @Override
    public String uid() {
        return uid;
    }

    @Override
    public int status() {
        return status;
    }

    public Media getBackground() {
        return background;
    }
}
