/*
 * Stores overlay prop data in the private "prop_sets_status" SharedPreferences file under three
 * kinds of key: keyed by set id only (set JSON and changed flags), by user (configs of editable
 * P2A items), and by user, community and data type (last selected avatar and the ordered list of
 * set ids). savePropSetList writes each set through savePropInfoSet and then records their ids in
 * order. getPropSetList walks that id list back through getPropInfoSet, which lays this user's P2A
 * configs over the shared set JSON. The user id is read once in the constructor, so a helper stays
 * bound to the account active when it was built.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalterix.account.AccountService;
import com.zalterix.app.NVContext;
import com.zalterix.util.JacksonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropInfoPreferenceHelper {

    private static final String PREF_PREFIX_SETS = "SETS";
    private static final String PREF_PREFIX_PROP_SELECTED = "PROP_SELECTED";
    private static final String PREF_PREFIX_PROP_P2A_CONFIG = "PROP_P2A_CONFIG";
    /**
     * The changed flag uses the prefix "CHANGED", so its keys look like CHANGED_<setId>, with no
     * user or community part.
     */
    private static final String PREF_PREFIX_STATUS = "CHANGED";
    private static final String PREF_PREFIX_PROP_SETS_LIST = "PROP_SETS_LIST";

    final private SharedPreferences prefs;
    final private int communityId;
    final private String userId;
    final private String dataType;

    public PropInfoPreferenceHelper(NVContext nvContext, int communityId, String dataType) {
        this.communityId = communityId;
        this.dataType = dataType;
        // Every instance opens the same file whatever its community or data type; only the key
        // builders below keep their entries apart.
        prefs = nvContext.getContext().getSharedPreferences("prop_sets_status", Context.MODE_PRIVATE);
        AccountService account = nvContext.getService("account");
        // Captured once, so later account switches do not change the keys this instance reads or
        // writes.
        userId = account.getUserId();
    }

    public String getLastAvatarSelected() {
        // Yields null when nothing has been saved for this user, community and data type.
        return prefs.getString(getUserTypeCommunityKeyWithId(PREF_PREFIX_PROP_SELECTED), null);
    }

    /**
     * @param avatarId id of the selected avatar
     * @param isSync   true to commit synchronously, false to apply asynchronously
     */
    public void saveLastAvatarSelected(String avatarId, boolean isSync) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getUserTypeCommunityKeyWithId(PREF_PREFIX_PROP_SELECTED), avatarId);
        // commit writes to disk before returning; apply updates memory at once and writes to disk
        // in the background.
        if (isSync) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void removeLastAvatarSelected() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getUserTypeCommunityKeyWithId(PREF_PREFIX_PROP_SELECTED));
        // Removal is always committed synchronously, unlike saving, where the caller chooses.
        editor.commit();
    }

    public void savePropSetList(List<PropInfoSet> newList) {
        List<String> setIds = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        // Ids are gathered in list order, and getPropSetList later rebuilds the sets in that same
        // order.
        for (PropInfoSet set : newList) {
            setIds.add(set.id);
            savePropInfoSet(set);
        }
        editor.putString(getUserTypeCommunityKeyWithId(PREF_PREFIX_PROP_SETS_LIST), JacksonUtils.writeAsString(setIds));
        editor.apply();
    }

    public List<PropInfoSet> getPropSetList() {
        String setsListStr = prefs.getString(getUserTypeCommunityKeyWithId(PREF_PREFIX_PROP_SETS_LIST), null);
        List<String> setIds = JacksonUtils.readListAs(setsListStr, String.class);
        // Stays null, not an empty list, when no id list is stored or it has no ids.
        List<PropInfoSet> sets = null;
        if (setIds != null && !setIds.isEmpty()) {
            sets = new ArrayList<>();
            for (String setId : setIds) {
                PropInfoSet set = getPropInfoSet(setId);
                // A set whose JSON is missing or has no items is skipped, so the result can be
                // shorter than the stored id list.
                if (set != null && set.items != null) {
                    sets.add(set);
                }
            }
        }
        return sets;
    }

    /**
     * The set JSON is shared across users, but editable P2A items get their config replaced by
     * this user's stored P2A config, or null if none is stored.
     */
    public PropInfoSet getPropInfoSet(String setId) {
        String setJson = prefs.getString(getGlobalKeyWithId(PREF_PREFIX_SETS, setId), null);
        PropInfoSet set = JacksonUtils.readAs(setJson, PropInfoSet.class);
        if (set != null && set.items != null) {
            for (PropInfo item : set.items) {
                if (item.type == PropInfo.PROPS_TYPE_P2A && item.isEditable()) {
                    String configStr = prefs.getString(getUserKeyWithId(PREF_PREFIX_PROP_P2A_CONFIG, item.id), null);
                    item.config = JacksonUtils.readAs(configStr, PropInfoP2aConfig.class);
                }
            }
        }
        return set;
    }

    public void savePropInfoSet(PropInfoSet set) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keyed by set id alone, e.g. SETS_s1, so every user of the app shares this JSON.
        editor.putString(getGlobalKeyWithId(PREF_PREFIX_SETS, set.id), JacksonUtils.writeAsString(set));
        if (set.items != null)
            for (PropInfo item : set.items) {
                if (item.type == PropInfo.PROPS_TYPE_P2A && item.isEditable()) {
                    // Each config is stored under its own per-user key through a separate editor
                    // inside saveP2aPropInfoConfig.
                    saveP2aPropInfoConfig(item);
                }
            }
        editor.apply();
    }

    public void saveP2aPropInfoConfig(PropInfo propInfo) {
        // Only editable P2A items own a per-user config; null and any other item are ignored.
        if (propInfo == null || !(propInfo.type == PropInfo.PROPS_TYPE_P2A && propInfo.isEditable()))
            return;
        String configStr = prefs.getString(getUserKeyWithId(PREF_PREFIX_PROP_P2A_CONFIG, propInfo.id), null);
        PropInfoP2aConfig oldConfig = JacksonUtils.readAs(configStr, PropInfoP2aConfig.class);
        // A null config clears the stored one, and it touches the file only when a stored config
        // exists.
        if (propInfo.config == null) {
            if (oldConfig != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(getUserKeyWithId(PREF_PREFIX_PROP_P2A_CONFIG, propInfo.id));
                editor.apply();
            }
        } else if (!propInfo.config.equals(oldConfig)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getUserKeyWithId(PREF_PREFIX_PROP_P2A_CONFIG, propInfo.id), JacksonUtils.writeAsString(propInfo.config));
            editor.apply();
        }
    }

    public boolean getIsChanged(String setId) {
        return prefs.getBoolean(getGlobalKeyWithId(PREF_PREFIX_STATUS, setId), false);
    }

    public void saveIsChange(String setId, boolean changed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getGlobalKeyWithId(PREF_PREFIX_STATUS, setId), changed);
        editor.apply();
    }

    public boolean isPropInfoSetNew(PropInfoSet newSet) {
        // A stored changed flag settles the answer without loading the old set.
        boolean changed = getIsChanged(newSet.id);
        if(!changed) {
            PropInfoSet oldSet = getPropInfoSet(newSet.id);
            if(oldSet != null && oldSet.items != null) {
                Set<String> containsIds = new HashSet<>();
                for (PropInfo propInfo : oldSet.items) {
                    containsIds.add(propInfo.id);
                }
                // newSet.items is iterated here, so it must be non-null on this path. E.g. old ids
                // {a, b} and new ids {b, c}: c is absent, so the result is true; new ids {a} alone
                // give false, since removed items do not count.
                for (PropInfo propInfo : newSet.items) {
                    if(!containsIds.contains(propInfo.id)) {
                        changed = true;
                    }
                }
            } else {
                // A set never stored, or stored without items, counts as new.
                changed = true;
            }
        }
        return changed;
    }

    private String getGlobalKeyWithId(String key, String id) {
        // E.g. prefix SETS and id s1 give SETS_s1.
        return key + "_" + id;
    }

    private String getUserKeyWithId(String prefix, String id) {
        // E.g. user u1 and item p7 give PROP_P2A_CONFIG_u1_p7.
        return prefix + "_" + userId + "_" + id;
    }

    private String getUserTypeCommunityKeyWithId(String prefix) {
        // E.g. user u1, community 5 and data type x give PROP_SELECTED_u1_5_x.
        return prefix + "_" + userId + "_" + communityId + "_" + dataType;
    }

}
