/*
 * Differs from PropPickerItemEmpty only in the layout that getItemLayout returns, the one used for
 * PropInfoStubDrawable entries.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;

import com.zalterix.amino.R;

/**
 * The cell of a PropInfoStubDrawable.
 */
public class PropPickerItemEmptyDrawable extends PropPickerItem {
    public PropPickerItemEmptyDrawable(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.rtc_chat_prop_picker_item_empty_drawable_layout;
    }
}
