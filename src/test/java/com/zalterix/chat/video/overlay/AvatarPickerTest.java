package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.chat.p2a.AvatarPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvatarPickerTest {

    static String selected(VideoOverlyPropPickerBaseFragment picker) {
        PropInfo p = picker.propInfoManager.getSelectedProp();
        return p == null ? null : p.id;
    }

    static RecyclerView strip(View root, int page) {
        ViewPager pager = root.findViewById(R.id.viewpager);
        return (RecyclerView) pager.getChildAt(page);
    }

    @Test
    public void defaultAvatarThenPickAndConfirm() throws Exception {
        TestSupport.start("u1");
        AvatarPickerActivity a = Robolectric.buildActivity(AvatarPickerActivity.class,
                new Intent().putExtra("pick_avatar_only", true)).setup().get();
        final VideoOverlyPropPickerDefaultSelectorFragment picker = (VideoOverlyPropPickerDefaultSelectorFragment)
                a.getSupportFragmentManager().findFragmentByTag("avatarPicker");
        waitFor(() -> "a-robot".equals(selected(picker)));
        assertEquals("Robot", picker.selectedPropName);
        final RecyclerView strip = strip(picker.getView(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(5, strip.getAdapter().getItemCount());
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> "a-u1-ready".equals(selected(picker)));
        a.findViewById(R.id.avatar_picker_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
