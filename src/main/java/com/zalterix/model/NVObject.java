package com.zalterix.model;

/**
 * A server object. Object types: 0 user, 1 blog, 2 item, 3 comment, 7 chat message, 12 chat thread,
 * 109 shared file.
 */
public abstract class NVObject implements Cloneable {

    public abstract String id();

    public int objectType() {
        return -1;
    }

    public String parentId() {
        return null;
    }

    public String uid() {
        return null;
    }

    public int status() {
        return 0;
    }

    /**
     * The path segment of an object type, as in "ndc://chat-thread/&lt;id&gt;".
     */
    public static String objectTypeName(int type) {
        switch (type) {
            case 0: return "user-profile";
            case 1: return "blog";
            case 2: return "item";
            case 3: return "comment";
            case 7: return "chat-message";
            case 12: return "chat-thread";
            case 109: return "shared-file";
            default: return "object";
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
