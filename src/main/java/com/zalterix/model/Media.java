package com.zalterix.model;

/**
 * A media attachment: type 100 image, 103 video, 110 voice note.
 */
public class Media {
    public int type;
    public String url;
    public String caption;
}
