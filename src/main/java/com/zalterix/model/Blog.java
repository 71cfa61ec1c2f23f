package com.zalterix.model;

import java.util.List;

/**
 * A blog post, shared into a chat as an attachment (object type 1).
 */
public class Blog extends NVObject {
    public String blogId;
    public String title;
    public String content;
    public List<Media> mediaList;

    @Override
    public String id() {
        return blogId;
    }

    @Override
    public int objectType() {
        return 1;
    }

    public String getShowTitle() {
        return title;
    }

    public String getShowContent() {
        return content;
    }

    public List<Media> getShowMedialist() {
        return mediaList;
    }
}
