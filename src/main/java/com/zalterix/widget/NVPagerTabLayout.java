package com.zalterix.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tabs for an NVViewPager, one a page, each the view its adapter (a CustomPagerTabView)
 * gives. A tap on a tab shows its page.
 */
public class NVPagerTabLayout extends LinearLayout {

    public interface CustomPagerTabView {
        View getPageTabView(int position);
    }

    private NVViewPager viewPager;

    public NVPagerTabLayout(Context context) {
        super(context);
    }

    public NVPagerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the tabs from the pager's adapter; called again after the adapter changes.
     */
    public void setViewPager(NVViewPager pager) {
        viewPager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View tab = ((CustomPagerTabView) adapter).getPageTabView(i);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }
    }

    public void addPagerListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public int getTabCount() {
        return getChildCount();
    }

    public View getChildTabAt(int position) {
        return getChildAt(position);
    }
}
