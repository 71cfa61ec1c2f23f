package com.zalterix.chat.video.overlay;

import com.zalterix.chat.video.RtcMainActivity;

/**
 * The channel's prop picker: in a video channel the face props and avatars with a "none" cell in
 * each set, in an avatar channel the avatars. A choice is kept as it is made.
 */
public class VideoOverlyPropPickerFragment extends VideoOverlyPropPickerDefaultSelectorFragment {

    @Override
    protected String getDataType() {
        return getIntParam(RtcMainActivity.KEY_CHANNEL_TYPE) == 4 ? PropInfoManager.DATA_TYPE_ALL : PropInfoManager.DATA_TYPE_MASK;
    }

    @Override
    protected boolean autoSave() {
        return true;
    }
}
