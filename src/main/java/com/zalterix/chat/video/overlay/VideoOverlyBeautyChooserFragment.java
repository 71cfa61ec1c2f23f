/*
 * Shows a bottom drawer with a two-page pager: a filter list, and a beauty page with smoothing,
 * thin-face and eye-enlarge seek bars. Each choice is sent to a PropSettingsChangeListener, which
 * onCreate sets to the RtcChatManager of the "rtc" service. The same manager supplies the last
 * BeautyFilterStub, which sets the starting seek values and, on relaunch, the current filter.
 * Visibility runs through fragment transactions: dismissing the drawer swaps this fragment for
 * "chatInput", and onHiddenChanged replays the slide-in and reports visibility. onCreate must run
 * before onViewCreated, because createAdapter reads beautyFilterStub.
 */
package com.zalterix.chat.video.overlay;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.video.RtcChatManager;
import com.zalterix.chat.video.RtcMainActivity;
import com.zalterix.video.filter.BeautyFilterStub;
import com.zalterix.widget.BottomDrawerContainer;
import com.zalterix.widget.NVImageView;
import com.zalterix.widget.NVPagerTabLayout;
import com.zalterix.widget.NVViewPager;

import java.util.ArrayList;
import java.util.List;

public class VideoOverlyBeautyChooserFragment extends NVFragment {

    private LayoutInflater inflater;
    private NVViewPager mViewPager;
    private NVPagerTabLayout scrollableTabLayout;
    private PagerAdapter mPagerAdapter;
    private PropSettingsChangeListener propListener;
    private BottomDrawerContainer containerView;

    RtcService rtcService;
    /**
     * Read once in onCreate and used only while the pages are built.
     */
    BeautyFilterStub beautyFilterStub;

    /**
     * Receives "chatBeauty" and the new visibility each time this fragment is shown or hidden.
     */
    VideoAttachmentVisibleChangeListener attachmentVisibleChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rtcService = getService("rtc");
        RtcChatManager rtcChatManager = rtcService.getRtcManager();
        setPropListener(rtcChatManager);
        beautyFilterStub = rtcChatManager.getLastTimeBeautyStub();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = (BottomDrawerContainer) inflater.inflate(R.layout.rtc_chat_beauty_chooser_layout, container, false);
        containerView.setDismissListener(new BottomDrawerContainer.DismissListener() {
            @Override
            public void onDismiss() {
                // A dismiss arriving while the activity is gone or finishing runs no transaction.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                FragmentManager fm = getFragmentManager();
                Fragment chatPickerFragment = fm.findFragmentByTag("chatPicker");
                // While the chat picker is visible, this fragment is left as it is rather than
                // hidden.
                if (chatPickerFragment != null && chatPickerFragment.isVisible()) {
                    return;
                }
                Fragment fragment = fm.findFragmentByTag("chatInput");
                if (fragment != null) {
                    // Showing the input and hiding this fragment in one transaction makes them
                    // swap in a single step.
                    fm.beginTransaction().show(fragment).hide(VideoOverlyBeautyChooserFragment.this).commit();
                }
            }
        });
        return containerView;
    }

    public void setAttachmentVisibleChangeListener(VideoAttachmentVisibleChangeListener listener) {
        attachmentVisibleChangeListener = listener;
    }

    /**
     * containerView is only set in onCreateView, so this is valid only after the view exists.
     */
    public void dismiss() {
        containerView.dismissView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollableTabLayout = view.findViewById(R.id.tabs);
        mViewPager = view.findViewById(R.id.viewpager);
        // This must be set before createAdapter, which inflates the pages and whose adapter later
        // inflates tab views with it.
        inflater = getLayoutInflater(null);
        mPagerAdapter = createAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        scrollableTabLayout.setViewPager(mViewPager);

        // This listener keeps tab opacity in step with the selected page after the tab layout is
        // bound to the pager.
        scrollableTabLayout.addPagerListener(pageChangeListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, translationY is reset to 0 so the drawer sits at rest, and then the
        // slide-in-from-bottom animation is attached.
        if (!hidden && containerView != null) {
            containerView.setTranslationY(0);
            Animation anim = AnimationUtils.loadAnimation(getContext(), com.zalterix.lib.R.anim.slide_in_bottom);
            containerView.setAnimation(anim);
        }
        if (getActivity() instanceof RtcMainActivity) {
            ((RtcMainActivity) getActivity()).hasBeautyShown = !hidden;
        }
        if (attachmentVisibleChangeListener != null) {
            attachmentVisibleChangeListener.onVisibleChanged("chatBeauty", !hidden);
        }
    }

    public void setPropListener(PropSettingsChangeListener propListener) {
        this.propListener = propListener;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The selected tab is fully opaque and the others are at 0.5, matching the alpha
            // getPageTabView gives tabs when first built.
            for (int i = 0; i < scrollableTabLayout.getTabCount(); i++) {
                View v = scrollableTabLayout.getChildTabAt(i);
                if (position != i) {
                    v.setAlpha(0.5f);
                } else {
                    v.setAlpha(1.0f);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private PagerAdapter createAdapter() {
        List<View> viewList = new ArrayList<>();
        View view = inflater.inflate(R.layout.rtc_chat_beauty_page_filter_layout, null);
        // Each page view carries its tab icon's drawable id as its tag, and getPageTabView reads
        // that tag to draw the tab.
        view.setTag(R.drawable.ic_rtc_filter_tab_icon);
        FilterSelectorRecyclerView filterSelectorRecyclerView = (FilterSelectorRecyclerView) view;
        // The previous filter is restored as current only when the "relaunch" parameter is true;
        // otherwise the selector keeps its own starting state.
        if (getBooleanParam("relaunch")) {
            filterSelectorRecyclerView.setCurrentFilter(beautyFilterStub.getFilterName());
        }

        filterSelectorRecyclerView.setItemClickListener(new ItemClickListener<FilterInfo>() {
            @Override
            public void onItemClick(FilterInfo data) {
                if (propListener != null) {
                    propListener.onFilterChanged(data.filterName);
                }
            }

            @Override
            public void onItemLongClick(FilterInfo data) {

            }
        });

        viewList.add(view);

        view = inflater.inflate(R.layout.rtc_chat_beauty_page_beauty_layout, null);
        SeekBar smoother = view.findViewById(R.id.beauty_smoother_seekbar);
        smoother.setOnSeekBarChangeListener(seekbarListener);
        // Stub values are fractions scaled to the bar's max and truncated, so 0.55 with a max of
        // 100 gives 55. The listener is attached first, so a change here reaches seekbarListener
        // with fromUser false and is forwarded to propListener too.
        smoother.setProgress((int) (beautyFilterStub.getBeautySmoothValue() * smoother.getMax()));
        ((View) smoother.getParent()).setOnTouchListener(new SeekbarTouchArea(smoother));
        SeekBar vface = view.findViewById(R.id.beauty_vface_seekbar);
        vface.setOnSeekBarChangeListener(seekbarListener);
        vface.setProgress((int) (beautyFilterStub.getBeautyThinValue() * vface.getMax()));
        ((View) vface.getParent()).setOnTouchListener(new SeekbarTouchArea(vface));
        SeekBar enlarger = view.findViewById(R.id.beauty_enlarger_seekbar);
        enlarger.setOnSeekBarChangeListener(seekbarListener);
        enlarger.setProgress((int) (beautyFilterStub.getBeautyEnlargeEye() * enlarger.getMax()));
        ((View) enlarger.getParent()).setOnTouchListener(new SeekbarTouchArea(enlarger));
        view.setTag(R.drawable.ic_rtc_beauty_tab_icon);
        viewList.add(view);

        return new BeautyChooserPagerAdapter(viewList);
    }

    private class SeekbarTouchArea implements View.OnTouchListener {
        private SeekBar seekBar;
        private SeekbarTouchArea(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getHitRect gives the bar's bounds in its parent's coordinates, the same space as the
            // touch events the parent receives.
            final Rect seekRect = new Rect();
            this.seekBar.getHitRect(seekRect);

            boolean onTouchEvent = false;

            // Y coordinate of the touch event must be within 50px of the seek bar, to expand the touch range
            if( (event.getY() >= (seekRect.top-50)) && (event.getY() <= (seekRect.bottom+50)) ) {
                // The forwarded y is the hit rect's top plus half its height, whatever the
                // finger's real y was.
                float y = seekRect.top + ( seekRect.height() / 2);

                // math for the x coordinate. Cap it so the thumb doesn't go off the ends of the seek bar
                float x = event.getX() - seekRect.left;
                // x becomes the distance from the bar's left edge, clamped to [0, width]. With
                // left 40 and width 600, a touch at 20 gives 0 and a touch at 700 gives 600.
                if (x < 0)
                    x = 0;
                else if(x > seekRect.width())
                    x = seekRect.width();

                MotionEvent me = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(),
                        event.getAction(),
                        x,
                        y,
                        event.getMetaState() );

                // The result is whatever the seek bar's own onTouchEvent returns for the rebuilt
                // event.
                onTouchEvent = this.seekBar.onTouchEvent(me);
            }

            return onTouchEvent;
        }
    }

    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress becomes a fraction of max, so 30 of 100 gives 0.3. fromUser is ignored, so
            // programmatic changes are forwarded too.
            float realProgress = progress * 1.0f / seekBar.getMax();
            if (propListener == null) {
                return;
            }
            // The bar's view id chooses which of the three listener callbacks gets the fraction;
            // any other id sends nothing.
            switch (seekBar.getId()) {
                case R.id.beauty_smoother_seekbar:
                    propListener.onBeautySmoothChange(realProgress);
                    break;
                case R.id.beauty_vface_seekbar:
                    propListener.onBeautyVfaceChange(realProgress);
                    break;
                case R.id.beauty_enlarger_seekbar:
                    propListener.onBeautyEnlargerChange(realProgress);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private class BeautyChooserPagerAdapter extends PagerAdapter implements NVPagerTabLayout.CustomPagerTabView {

        private List<View> viewList;

        public BeautyChooserPagerAdapter(List<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page views are built once and reused: this adds the same view, destroyItem removes
            // it, and isViewFromObject compares identity.
            container.addView(viewList.get(position), 0);
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public View getPageTabView(int position) {
            // Each call inflates a new tab view. Its icon comes from the page's tag and is skipped
            // when the tag or image view is missing.
            View v = inflater.inflate(R.layout.rtc_chat_prop_tab, null);
            NVImageView img = v.findViewById(R.id.prop_group_icon);
            Integer icon = (Integer) viewList.get(position).getTag();
            if (icon != null && img != null) {
                img.setImageResource(icon);
            }

            if (position == mViewPager.getCurrentItem()) {
                v.setAlpha(1.0f);
            } else {
                v.setAlpha(0.5f);
            }

            return v;
        }
    }
}
