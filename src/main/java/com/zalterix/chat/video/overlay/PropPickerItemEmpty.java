/*
 * Gives PropPickerItem the empty cell's layout through getItemLayout and changes nothing else.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;

import com.zalterix.amino.R;

/**
 * The "none" cell of a strip.
 */
public class PropPickerItemEmpty extends PropPickerItem {
    public PropPickerItemEmpty(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.rtc_chat_prop_picker_item_empty_layout;
    }
}
