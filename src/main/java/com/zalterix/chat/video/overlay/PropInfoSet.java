/*
 * Holds one prop set as public fields, the form in which it is serialized to JSON, and edits its
 * items list by id through the Utils lookup helpers. Removal also lowers count by the number of
 * items taken out, while both update methods leave count alone and return false when items is null
 * or the id is not found.
 */
package com.zalterix.chat.video.overlay;

import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropInfoSet {
    public static final String MODEL_MAPPING_TYPE_AVATAR = "avatar";
    public static final String MODEL_MAPPING_TYPE_CLOTHES = "clothes";
    public static final String MODEL_MAPPING_TYPE_HAIR = "hair";

    /**
     * Each value has exactly one distinct bit set (4, 8, 64, 32); "avatar" has no entry, so
     * looking it up yields null.
     */
    public static final Map<String, Integer> MODEL_TYPE_MAPPING = new HashMap<>();
    static {
        MODEL_TYPE_MAPPING.put(MODEL_MAPPING_TYPE_HAIR, 0b100);
        MODEL_TYPE_MAPPING.put(MODEL_MAPPING_TYPE_CLOTHES, 0b1000);
        MODEL_TYPE_MAPPING.put("decoration", 0b1000000);
        MODEL_TYPE_MAPPING.put("glasses", 0b100000);
    }

    public String id;
    public String name;
    public String icon;
    public int count;
    public String key;

    public List<PropInfo> items;

    /**
     * True when any non-null P2A item is user-created.
     */
    public boolean isAvatarCreated() {
        if (items != null) {
            for (PropInfo item : items) {
                if (item != null && item.type == PropInfo.PROPS_TYPE_P2A && item.isUserCreated()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param info PropInfo to remove from this set
     * @return true if any item was removed
     */
    public boolean deletePropInfo(PropInfo info) {
        if (items != null) {
            // count drops by however many items Utils.removeId reports, so two matching items
            // lower it by two; info must be non-null.
            int removeCount = Utils.removeId(items, info.id());
            count -= removeCount;
            return removeCount > 0;
        } else
            return false;
    }

    public boolean updatePropInfo(PropInfo info) {
        if (items != null) {
            int index = Utils.indexOfId(this.items, info.id());
            if (index >= 0) {
                // The whole object in the list is replaced, so a caller holding the old item no
                // longer sees the current one.
                items.set(index, info);
                return true;
            }
        }
        return false;
    }

    public boolean updatePropInfo(PropInfoLite propInfoLite) {
        if (items != null) {
            int index = Utils.indexOfId(this.items, propInfoLite.id);
            if (index >= 0) {
                PropInfo item = items.get(index);
                // The existing item is changed in place, so every holder of that reference sees
                // the new values.
                item.updateInfo(propInfoLite);
                return true;
            }
        }
        return false;
    }
}
