/*
 * Builds the overlay pager in onCreateView, and in onCreate registers a child-fragment callback
 * that restyles the chat page and adds its input, picker and beauty fragments once its view
 * exists. The setters only store state: the page listener, the scroll lock, the controller and the
 * tap target. The pager reads that state on every touch event, so a change applies to the next
 * event. A page listener set before the view exists is kept and attached when the pager is built.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.ChatListFragment;
import com.zalterix.chat.screenroom.widgets.SRVideoController;

/**
 * The channel screen's overlay: a pager of two pages, an empty one (0) that leaves the channel in
 * full view and the chat page (1, shown first) with the thread's messages. The pager does not
 * swipe while disabled or while the player's controls show; a tap it does not use goes on to the
 * channel's views below (the av main layout).
 */
public class VideoOverLayTabFragment extends NVFragment {
    /**
     * getItem builds a ChatListFragment only at this index; every other position gets a bare
     * Fragment.
     */
    public static final int CHAT_PAGE = 1;

    private OverlayPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean disableScrollable;
    private SRVideoController scrollCheckListener;
    private View avMainLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before any child exists, so the chat page is caught on first
        // creation and after a restore. Passing false limits the callback to direct children, so
        // the chat list's own children do not trigger it.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof ChatListFragment) {
                    // This cast requires the chat list's root view to be a LinearLayout.
                    onChatPageCreated((ChatListFragment) f, (LinearLayout) v);
                }
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new OverlayPager(getContext());
        // FragmentPagerAdapter tags its page fragments with the container's id, so the pager needs
        // an id before it holds pages.
        pager.setId(R.id.overlay_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getItem is called only when no fragment for the position is already in the
                // manager, so a restored chat list is reused.
                return position == CHAT_PAGE ? new ChatListFragment() : new Fragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // This runs before the listener is attached, so the listener is not told about the start
        // on the chat page.
        pager.setCurrentItem(CHAT_PAGE);
        if (pageChangeListener != null) pager.addOnPageChangeListener(pageChangeListener);
        return pager;
    }

    /**
     * The chat page: the thread's messages at the bottom and, below them, the container
     * (R.id.overlay_chat_children) of the chat list's own children: the input ("chatInput"), the
     * prop picker ("chatPicker") and the beauty panel ("chatBeauty").
     */
    private void onChatPageCreated(ChatListFragment chatList, LinearLayout view) {
        // Bottom gravity packs the fixed-height list and the child container against the bottom
        // edge, leaving the channel visible above.
        view.setGravity(Gravity.BOTTOM);
        View list = view.findViewById(R.id.chat_list);
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.overlay_chat_list_height)));
        FrameLayout children = new FrameLayout(view.getContext());
        children.setId(R.id.overlay_chat_children);
        view.addView(children, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The input shows; the prop picker and the beauty panel wait hidden, the input's buttons show them.
        FragmentManager fm = chatList.getChildFragmentManager();
        // When the manager restores the three fragments, they are not added again. All three are
        // added in one transaction, so this one tag stands for all of them.
        if (fm.findFragmentByTag("chatBeauty") == null) {
            Fragment picker = new VideoOverlyPropPickerFragment();
            Fragment beauty = new VideoOverlyBeautyChooserFragment();
            fm.beginTransaction().add(R.id.overlay_chat_children, new VideoOverlyChatInputFragment(), "chatInput")
                    .add(R.id.overlay_chat_children, picker, "chatPicker").hide(picker)
                    .add(R.id.overlay_chat_children, beauty, "chatBeauty").hide(beauty).commit();
        }
    }

    public ChatListFragment getChatListFragment() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment) return (ChatListFragment) f;
        }
        // Null until the pager has created the chat page.
        return null;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Before onCreateView there is no pager, so the new listener is only stored.
        if (pager != null && pageChangeListener != null) pager.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = listener;
        if (pager != null) pager.addOnPageChangeListener(listener);
    }

    public void setDisableScrollable(boolean disable) {
        this.disableScrollable = disable;
    }

    /**
     * While this controller shows, the pager does not swipe (the touches are for the controls).
     */
    public void setScrollCheckListener(SRVideoController controller) {
        this.scrollCheckListener = controller;
    }

    public void setAvMainLayout(View avMainLayout) {
        this.avMainLayout = avMainLayout;
    }

    /**
     * Closes the beauty panel.
     */
    public void hideChildFragment() {
        ChatListFragment chatList = getChatListFragment();
        Fragment beauty = chatList == null ? null : chatList.getChildFragmentManager().findFragmentByTag("chatBeauty");
        if (beauty != null && !beauty.isHidden()) {
            ((VideoOverlyBeautyChooserFragment) beauty).dismiss();
        }
    }

    private boolean isSwipeAllowed() {
        // For example, with the lock off and the controller showing, swiping is barred.
        return !disableScrollable && (scrollCheckListener == null || !scrollCheckListener.isShown());
    }

    private class OverlayPager extends ViewPager {
        private final GestureDetector tapDetector;

        OverlayPager(Context context) {
            super(context);
            tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Fires on the UP of a short tap, which the pager itself would not use.
                    forwardTap(e);
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false while swiping is barred lets touches reach the page's children.
            return isSwipeAllowed() && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The detector sees every event first, so taps are detected even when swiping is
            // barred.
            tapDetector.onTouchEvent(ev);
            if (isSwipeAllowed()) super.onTouchEvent(ev);
            // Always returns true so the rest of the gesture (MOVE, UP) keeps arriving for the
            // detector.
            return true;
        }

        private void forwardTap(MotionEvent e) {
            if (avMainLayout == null) return;
            int[] from = new int[2];
            int[] to = new int[2];
            getLocationOnScreen(from);
            avMainLayout.getLocationOnScreen(to);
            // Sends a DOWN followed by an UP at the tap point, so the layout sees a whole click.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent ev = MotionEvent.obtain(e);
                ev.setAction(action);
                // Maps pager coordinates to avMainLayout's. For example, with the pager at screen
                // y 200 and the layout at y 0, a tap at y 50 arrives at y 250.
                ev.offsetLocation(from[0] - to[0], from[1] - to[1]);
                avMainLayout.dispatchTouchEvent(ev);
                // Each copy made by obtain is recycled once it has been dispatched.
                ev.recycle();
            }
        }
    }
}
