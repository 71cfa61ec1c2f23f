/*
 * Extends PropInfo with a stubType, either STUB_TYPE_EMPTY or STUB_TYPE_CREATE_P2A.
 */
package com.zalterix.chat.video.overlay;

public class PropInfoStub extends PropInfo {

    public static final int STUB_TYPE_EMPTY = 0;
    public static final int STUB_TYPE_CREATE_P2A = 1;

    public int stubType;
}
