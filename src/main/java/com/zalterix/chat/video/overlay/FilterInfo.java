package com.zalterix.chat.video.overlay;

/**
 * A beauty filter in the filter strip: its engine name, its label and its preview image.
 */
public class FilterInfo {
    public String filterName;
    public String filterDisplayName;
    public int image;

    public FilterInfo(String filterName, String filterDisplayName, int image) {
        this.filterName = filterName;
        this.filterDisplayName = filterDisplayName;
        this.image = image;
    }
}
