package com.zalterix.chat.video.overlay;

/**
 * The filter (by engine name) and the three beauty values (0..1) picked in the beauty panel.
 */
public interface PropSettingsChangeListener {
    void onFilterChanged(String filterName);

    void onBeautySmoothChange(float value);

    void onBeautyVfaceChange(float value);

    void onBeautyEnlargerChange(float value);
}
