package com.zalterix.model;

import java.util.List;

/**
 * A comment on another object (object type 3): parentId and parentType name the object commented on.
 */
public class Comment extends NVObject {
    public String commentId;
    public String parentId;
    public int parentType;
    public String content;
    public List<Media> mediaList;

    @Override
    public String id() {
        return commentId;
    }

    @Override
    public int objectType() {
        return 3;
    }

    @Override
    public String parentId() {
        return parentId;
    }
}
