package com.zalterix.model;

import java.util.List;

/**
 * A wiki item, shared into a chat as an attachment (object type 2); its label is its title.
 */
public class Item extends NVObject {
    public String itemId;
    public String label;
    public String content;
    public List<Media> mediaList;

    @Override
    public String id() {
        return itemId;
    }

    @Override
    public int objectType() {
        return 2;
    }

    public String title() {
        return label;
    }

    public String content() {
        return content;
    }
}
