/*
 * Holds an avatar's editable settings as public fields and turns the two colour strings into
 * Android colour ints, falling back to white or black when a colour is unset. Equality walks every
 * stored field, comparing mapped items by id alone. The hash uses hair only, which any two equal
 * configs share.
 */
package com.zalterix.chat.video.overlay;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalterix.util.Utils;

import java.util.Map;

/**
 * A user's settings of an editable avatar: background, mapped items, hair and colours ("#rrggbb").
 * Equal when every stored value is equal; mapped items are compared by id.
 */
public class PropInfoP2aConfig {
    public PropBackground background;
    public Map<String, PropInfo> itemsMapping;
    public String hair;
    public float faceWhiten;
    public float faceBlend;
    public String faceColor;
    public String hairColor;

    /**
     * Keeps the derived int out of JSON, so Jackson does not write it as a "faceColorValue"
     * property beside the string it comes from.
     */
    @JsonIgnore
    public int getFaceColorValue() {
        // A string Color.parseColor cannot read makes it throw IllegalArgumentException; only null
        // falls back to white.
        return faceColor == null ? Color.WHITE : Color.parseColor(faceColor);
    }

    @JsonIgnore
    public int getHairColorValue() {
        return hairColor == null ? Color.BLACK : Color.parseColor(hairColor);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropInfoP2aConfig)) return false;
        PropInfoP2aConfig c = (PropInfoP2aConfig) o;
        return (background == null ? c.background == null : background.equals(c.background))
                && sameItems(itemsMapping, c.itemsMapping) && Utils.isEquals(hair, c.hair)
                && faceWhiten == c.faceWhiten && faceBlend == c.faceBlend
                && Utils.isEquals(faceColor, c.faceColor) && Utils.isEquals(hairColor, c.hairColor);
    }

    private static boolean sameItems(Map<String, PropInfo> a, Map<String, PropInfo> b) {
        // Two null maps match, but a null map never matches a non-null one, because a == b is then
        // false.
        if (a == null || b == null) return a == b;
        if (!a.keySet().equals(b.keySet())) return false;
        for (Map.Entry<String, PropInfo> e : a.entrySet()) {
            PropInfo other = b.get(e.getKey());
            // A null entry matches only a null entry; otherwise only ids are compared, so props
            // that share an id but differ elsewhere still count as equal.
            if (e.getValue() == null ? other != null : other == null || !Utils.isEquals(e.getValue().id, other.id)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every pair that equals accepts has equal hair, so equal configs always hash alike.
        return hair == null ? 0 : hair.hashCode();
    }
}
