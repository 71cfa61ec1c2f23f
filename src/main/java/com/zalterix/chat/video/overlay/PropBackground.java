/*
 * A background named by id and url; two are equal when both fields match, null matching null.
 */
package com.zalterix.chat.video.overlay;

import com.zalterix.util.Utils;

/**
 * A background image of an avatar prop.
 */
public class PropBackground {
    public String id;
    public String url;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropBackground)) return false;
        PropBackground b = (PropBackground) o;
        return Utils.isEquals(id, b.id) && Utils.isEquals(url, b.url);
    }

    @Override
    public int hashCode() {
        // Hashes id only, so equal backgrounds hash alike.
        return id == null ? 0 : id.hashCode();
    }
}
