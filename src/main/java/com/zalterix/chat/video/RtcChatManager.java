package com.zalterix.chat.video;

import android.content.Context;

import com.zalterix.chat.p2a.model.P2ACharacter;
import com.zalterix.chat.video.overlay.PropSettingsChangeListener;
import com.zalterix.video.filter.BeautyFilterStub;

import stubs.RtcStandIn;

/**
 * The local video pipeline: the camera view, and the face filter engine's settings (the filter,
 * the three beauty values and the avatar character of the selected prop), kept in the
 * BeautyFilterStub so they are applied again after a pause and restored in the beauty panel.
 */
public class RtcChatManager implements PropSettingsChangeListener {
    private final Context context;
    private final BeautyFilterStub lastTimeBeautyStub = new BeautyFilterStub();
    private CameraRenderer localUserSurfaceView;
    private P2ACharacter character;

    public RtcChatManager(Context context) {
        this.context = context;
    }

    @Override
    public void onFilterChanged(String filterName) {
        lastTimeBeautyStub.filterName = filterName;
        resumeFuFilterParams();
    }

    @Override
    public void onBeautySmoothChange(float value) {
        lastTimeBeautyStub.beautySmooth = value;
        resumeFuFilterParams();
    }

    @Override
    public void onBeautyVfaceChange(float value) {
        lastTimeBeautyStub.beautyThin = value;
        resumeFuFilterParams();
    }

    @Override
    public void onBeautyEnlargerChange(float value) {
        lastTimeBeautyStub.beautyEnlargeEye = value;
        resumeFuFilterParams();
    }

    public BeautyFilterStub getLastTimeBeautyStub() {
        return lastTimeBeautyStub;
    }

    /**
     * The avatar character the selected prop gives (null for none), drawn over the camera.
     */
    public void setP2ACharacter(P2ACharacter character) {
        this.character = character;
        resumeFuFilterParams();
    }

    /**
     * Applies the kept settings to the engine.
     */
    public void resumeFuFilterParams() {
        RtcStandIn.filterName = lastTimeBeautyStub.getFilterName();
        RtcStandIn.beautySmooth = lastTimeBeautyStub.getBeautySmoothValue();
        RtcStandIn.beautyThin = lastTimeBeautyStub.getBeautyThinValue();
        RtcStandIn.beautyEnlargeEye = lastTimeBeautyStub.getBeautyEnlargeEye();
        RtcStandIn.character = character;
    }

    public CameraRenderer getLocalUserSurfaceView() {
        if (localUserSurfaceView == null) localUserSurfaceView = new CameraRenderer(context);
        return localUserSurfaceView;
    }
}
