/*
 * Holds mutable face-filter settings as public fields, which the getters read back unchanged. The
 * filter starts as the first entry of FILTERS_NAME, and the three beauty values start at zero.
 */
package com.zalterix.video.filter;

/**
 * The face filter engine's settings: the filter by engine name and the three beauty values (0..1).
 */
public class BeautyFilterStub {
    /**
     * The engine's filters, by index.
     */
    public static final String[] FILTERS_NAME = {
            "origin", "nature", "delta", "fresh", "vivid", "cool", "warm", "tender", "polaroid", "retro",
            "fuji", "lomo", "film", "kodak", "amber", "mint", "autumn", "sunshine", "pearl", "lake",
            "dew", "crisp", "pink", "hdr", "blackwhite", "rose", "dusk", "refreshing", "latte", "silver",
            "sweet", "forest", "peach", "hongkong", "cloud", "vintage", "cruz", "keylime"
    };

    /**
     * Any string may be assigned here; nothing compares it with FILTERS_NAME.
     */
    public String filterName = FILTERS_NAME[0];
    /**
     * Public and unchecked, so whoever writes it must keep it within 0..1.
     */
    public float beautySmooth;
    public float beautyThin;
    public float beautyEnlargeEye;

    public String getFilterName() {
        return filterName;
    }

    public float getBeautySmoothValue() {
        return beautySmooth;
    }

    public float getBeautyThinValue() {
        return beautyThin;
    }

    public float getBeautyEnlargeEye() {
        return beautyEnlargeEye;
    }
}
