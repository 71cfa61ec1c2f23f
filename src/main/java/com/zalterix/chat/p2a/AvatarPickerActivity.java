package com.zalterix.chat.p2a;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.zalterix.amino.R;
import com.zalterix.app.NVActivity;
import com.zalterix.chat.video.overlay.VideoOverlyPropPickerDefaultSelectorFragment;

/**
 * Picks the avatar to wear before joining an avatar channel: the prop picker and a confirm button.
 * Confirm keeps the choice (startChat) and, when only a pick was asked for ("pick_avatar_only"),
 * finishes with RESULT_OK.
 */
public class AvatarPickerActivity extends NVActivity {

    private VideoOverlyPropPickerDefaultSelectorFragment picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_picker);
        FragmentManager fm = getSupportFragmentManager();
        picker = (VideoOverlyPropPickerDefaultSelectorFragment) fm.findFragmentByTag("avatarPicker");
        if (picker == null) {
            picker = new VideoOverlyPropPickerDefaultSelectorFragment();
            fm.beginTransaction().add(R.id.avatar_picker_container, picker, "avatarPicker").commit();
        }
        findViewById(R.id.avatar_picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.startChat();
                if (getBooleanParam("pick_avatar_only")) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }
}
