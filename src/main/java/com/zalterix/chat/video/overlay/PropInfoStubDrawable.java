package com.zalterix.chat.video.overlay;

/**
 * A placeholder entry shown by a picture of its own (PropPickerItemEmptyDrawable).
 */
public class PropInfoStubDrawable extends PropInfoStub {
}
