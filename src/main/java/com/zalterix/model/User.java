/*
 * A user profile, object type 0, whose id and owner uid are both its uid.
 */
package com.zalterix.model;

import java.util.List;

public class User extends NVObject {
    public String uid;
    public String icon;
    public String nickname;
    public int role;
    public int level;
    public String content;
    public List<Media> mediaList;

    @Override
    public String id() {
        return uid;
    }

    @Override
    public int objectType() {
        return 0;
    }

    @Override
    public String uid() {
        return uid;
    }

    /**
     * The display name; the uid stands in for a missing nickname.
     */
    public String nickname() {
        // With nickname null and uid "u1" this gives "u1".
        return nickname == null ? uid : nickname;
    }
}
