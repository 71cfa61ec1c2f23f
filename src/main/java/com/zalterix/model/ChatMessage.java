/*
 * A message as Jackson maps it, with createdTime written and read through the app's own date
 * serializer pair. As a server object it is type 7, its id is messageId, its parent is the thread
 * and its owner is the author's uid.
 */
package com.zalterix.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.util.JacksonUtils;

import java.util.Date;

/**
 * A message of a thread: type 0 text or media (mediaType 100 image, 103 video), 2 voice note.
 */
public class ChatMessage extends NVObject {
    public String messageId;
    public String threadId;
    /**
     * Set on locally built messages, whose messageId is still null.
     */
    public String clientRefId;
    @JsonSerialize(using = JacksonUtils.DateSerializer.class)
    @JsonDeserialize(using = JacksonUtils.DateDeserializer.class)
    public Date createdTime;
    public int type;
    public String content;
    public User author;
    public int mediaType;
    public String mediaValue;
    public ObjectNode extensions;

    @Override
    public String id() {
        return messageId;
    }

    @Override
    public int objectType() {
        return 7;
    }

    @Override
    public String parentId() {
        return threadId;
    }

    @Override
    public String uid() {
        // A message without an author has no uid.
        return author == null ? null : author.uid;
    }
}
