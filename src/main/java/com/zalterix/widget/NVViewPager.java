package com.zalterix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's ViewPager, which NVPagerTabLayout shows tabs for.
 */
public class NVViewPager extends ViewPager {
    public NVViewPager(Context context) {
        super(context);
    }

    public NVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
