package com.zalterix.chat.video.overlay;

import android.content.Context;

import com.zalterix.amino.R;

/**
 * The cell that starts making an avatar: a round "create" button (circle_bg).
 */
public class PropPickerItemCreateP2A extends PropPickerItem {
    public PropPickerItemCreateP2A(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.rtc_chat_prop_picker_item_create_p2a_layout;
    }
}
