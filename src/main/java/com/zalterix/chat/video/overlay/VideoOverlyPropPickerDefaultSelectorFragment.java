package com.zalterix.chat.video.overlay;

import com.zalterix.amino.R;
import com.zalterix.chat.p2a.P2AHelper;

import java.util.List;

/**
 * Prop picker for choosing a default prop. The choice is kept locally and persisted only through
 * startChat.
 */
public class VideoOverlyPropPickerDefaultSelectorFragment extends VideoOverlyPropPickerBaseFragment {

    public boolean isRecord;
    /**
     * Holds "None" until a prop name is selected.
     */
    public String selectedPropName = "None";

    @Override
    protected int getLayoutResId() {
        return R.layout.rtc_chat_prop_picker_default_selector_layout;
    }

    @Override
    protected boolean autoSave() {
        return false;
    }

    @Override
    protected void onPropNameSelected(String propName) {
        selectedPropName = propName;
    }

    @Override
    public void onPropInfoFinish() {
        super.onPropInfoFinish();
        // A picker of face props and avatars (a video channel) puts nothing on by itself.
        if (PropInfoManager.DATA_TYPE_ALL.equals(getDataType())) return;
        // When nothing is selected once prop info has loaded, the first prop flagged as a default
        // avatar, in set order and then item order, is put on and not kept as the user's choice.
        if (propInfoManager.getSelectedProp() == null) {
            List<PropInfoSet> propInfoSets = propInfoManager.getPropInfoSets();
            for (PropInfoSet set : propInfoSets) {
                if (set.items != null) {
                    for (PropInfo prop : set.items) {
                        if (prop != null &&  prop.isDefaultAvatar()) {
                            putOn(prop, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean selectPropStatEnable() {
        // Selection stats are turned off while recording.
        return !isRecord;
    }

    @Override
    protected void deleteP2aProp(PropInfo info) {
        if(info.type == PropInfo.PROPS_TYPE_P2A && info.isDeletable()) {
            P2AHelper helper = new P2AHelper(this);
            helper.sendDeleteRequest(info, null);
            // A deleted prop that was selected is cleared from the selection, so the selection
            // does not point at a deleted prop.
            if (propInfoManager.isPropSelected(info)) {
                selectProp(null);
            }
        }
    }
    public void startChat() {
        propInfoManager.saveSelectedProp();
    }
}
