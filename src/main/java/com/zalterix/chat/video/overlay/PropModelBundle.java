package com.zalterix.chat.video.overlay;

/**
 * A model bundle file of a prop.
 */
public class PropModelBundle {
    public String type;
    public String url;
}
