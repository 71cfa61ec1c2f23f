package com.zalterix.chat.video.overlay;

import com.zalterix.amino.R;
import com.zalterix.chat.p2a.P2AHelper;
import com.zalterix.chat.video.RtcMainActivity;

/**
 * The channel's prop picker: in a video channel the face props and avatars with a "none" cell in
 * each set, in an avatar channel the avatars. A choice is kept as it is made and nothing is put on
 * by the picker itself.
 */
public class VideoOverlyPropPickerFragment extends VideoOverlyPropPickerBaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.rtc_chat_prop_picker_default_selector_layout;
    }

    @Override
    protected String getDataType() {
        return getIntParam(RtcMainActivity.KEY_CHANNEL_TYPE) == 4 ? PropInfoManager.DATA_TYPE_ALL : PropInfoManager.DATA_TYPE_MASK;
    }

    @Override
    protected boolean autoSave() {
        return true;
    }

    @Override
    protected void onPropNameSelected(String propName) {
    }

    @Override
    protected boolean selectPropStatEnable() {
        return true;
    }

    @Override
    protected void deleteP2aProp(PropInfo info) {
        if (info.type == 1 && info.isDeletable()) {
            new P2AHelper(this).sendDeleteRequest(info, null);
            if (propInfoManager.isPropSelected(info)) {
                selectProp(null);
            }
        }
    }
}
