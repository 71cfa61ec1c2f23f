package com.zalterix.model;

/**
 * A file shared in a community (object type 109).
 */
public class SharedFile extends NVObject {
    public String fileId;

    @Override
    public String id() {
        return fileId;
    }

    @Override
    public int objectType() {
        return 109;
    }
}
