/*
 * Shows a single horizontal row of prop cells. The adapter reads its items from a PropInfoSet, and
 * reads each item's download status, selected state and new flag from a PropInfoGetter; both
 * arrive together through setData. Taps and long presses on a cell come back to this view, which
 * looks up the PropInfo at that adapter position and passes it to the ItemClickListener. It also
 * runs a create-avatar tooltip that shows once: creating that cell or selecting the page posts a
 * delayed show, while a sideways scroll, a tap on that cell, deselecting the page or detaching
 * cancels it. A preferences flag records that the tooltip has been shown.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.util.Log;
import com.zalterix.util.ToolTipHelper;
import com.zalterix.util.Utils;
import com.zalterix.widget.recycleview.FixedRecyclerView;

/**
 * Horizontal single-row strip of prop cells. It shows a one-time "create avatar" tooltip over the
 * stub item with stubType STUB_TYPE_CREATE_P2A.
 */
public class PropPickerRecyclerView extends FixedRecyclerView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * onCreateViewHolder picks the cell class from these view types, and any type other than PROP,
     * CREATE_P2A or EMPTY_DRAWABLE gets a PropPickerItemEmpty cell.
     */
    public static final int ITEM_VIEW_TYPE_EMPTY = 0;
    public static final int ITEM_VIEW_TYPE_PROP = 1;
    public static final int ITEM_VIEW_TYPE_CREATE_P2A = 2;
    public static final int ITEM_VIEW_TYPE_EMPTY_DRAWABLE = 3;

    private final PropInfoSetAdapter adapter;
    private final RecyclerView.LayoutManager layout;
    private final Context context;

    private ItemClickListener<PropInfo> listener;
    private PropInfoSet propInfoSet;
    private PropInfoGetter propInfoManager;
    /**
     * Replaced each time the adapter creates a create-avatar holder, so the most recently created
     * cell is the tooltip's anchor.
     */
    public PropPickerItemCreateP2A createP2AItemView;

    ToolTipHelper toolTipHelper;
    public SharedPreferences sharedPreferences;
    /**
     * Once this key is true, canShowCreateAvatarTooltip returns false, so the tooltip is never
     * scheduled again for this preferences store.
     */
    public static String KEY_AVATAR_CREATE_TOOLTIP_SHOWN = "avatar_create_tooltip_shown";
    /**
     * The show task waiting on Utils.handler; the field keeps it so it can be removed from the
     * handler later.
     */
    public Runnable showTooltipRunnable;
    View toolTipRootView;

    /**
     * Only onPageSelected changes this, so no tooltip can be scheduled before the page is reported
     * as selected.
     */
    boolean pageSelected = false;

    public interface PropInfoGetter {
        PropDownloader.DownloadStatusInfo getDownloadStatus(PropInfo info);

        boolean isPropSelected(PropInfo info);

        boolean isPropNew(PropInfo info);
    }

    public PropPickerRecyclerView(Context context) {
        this(context, null);
    }

    public PropPickerRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Only horizontal movement (dx) hides the tooltip; this listener is added on the one- and
        // two-argument constructor path.
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx != 0) {
                    hideCreateAvatarToolTip();
                }
            }
        });
    }

    public PropPickerRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        // The tooltip-shown flag is read from and written to the account service's preferences.
        AccountService accountService = Utils.getNVContext(getContext()).getService(Context.ACCOUNT_SERVICE);
        sharedPreferences = accountService.getPrefs();
        adapter = new PropInfoSetAdapter();
        setAdapter(adapter);
        // context was assigned above, before this call, because the DoubleListLayoutManager
        // constructor passes the outer context to GridLayoutManager.
        layout = getRecyclerViewLayoutManager();
        setLayoutManager(layout);
        // With no item animator, the in-place rebinds done by notifyDataChanged(false) change
        // cells without any animation.
        setItemAnimator(null);
        toolTipHelper = new ToolTipHelper();
    }

    public void setData(PropInfoSet info, PropInfoGetter manager) {
        propInfoSet = info;
        propInfoManager = manager;
        adapter.notifyDataSetChanged();
    }

    public void setToolTipRootView(View toolTipRootView) {
        this.toolTipRootView = toolTipRootView;
    }

    /**
     * With true, every item is rebound through the adapter. With false, onBindViewHolder runs
     * directly on each holder that findViewHolderForAdapterPosition still returns, so only
     * laid-out cells pick up new status, selection and new flags, and the item count is not
     * rechecked.
     */
    public void notifyDataChanged(boolean notifyAll) {
        if (notifyAll) {
            adapter.notifyDataSetChanged();
        } else {
            if (propInfoSet == null || propInfoSet.items == null) {
                return;
            }
            for (int i = 0; i < propInfoSet.items.size(); i++) {
                // The cast holds because this adapter only ever creates PropItemViewHolder
                // instances.
                PropItemViewHolder holder = (PropItemViewHolder) findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    adapter.onBindViewHolder(holder, i);
                }
            }
        }
    }

    public void setItemClickListener(ItemClickListener<PropInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the view no longer maps to an adapter item, so the tap is only logged.
        int pos = getChildAdapterPosition(v);
        if (pos == NO_POSITION) {
            Log.w("PropPickerRecyclerView click with NO_POSITION");
        } else {
            PropInfo info = propInfoSet.items.get(pos);
            // Tapping the create-avatar cell cancels a pending tooltip and hides a visible one
            // before the listener sees the item.
            if (info instanceof PropInfoStub && ((PropInfoStub) info).stubType == PropInfoStub.STUB_TYPE_CREATE_P2A) {
                hideCreateAvatarToolTip();
            }
            if (listener != null) {
                listener.onItemClick(info);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = getChildAdapterPosition(v);
        if (pos == NO_POSITION) {
            Log.w("PropPickerRecyclerView long click with NO_POSITION");
        } else {
            PropInfo info = propInfoSet.items.get(pos);
            if (listener != null) {
                listener.onItemLongClick(info);
            }
        }
        // Returning true marks the long press as handled, so the framework does not also deliver a
        // click for the same press.
        return true;
    }

    /**
     * This does not set the shown flag, so a later tryShowTooltip can schedule the tooltip again.
     */
    private void hideCreateAvatarToolTip() {
        if (showTooltipRunnable != null) {
            Utils.handler.removeCallbacks(showTooltipRunnable);
        }
        if (toolTipHelper != null) {
            toolTipHelper.hideToolTip();
        }
    }

    protected RecyclerView.LayoutManager getRecyclerViewLayoutManager() {
        return new DoubleListLayoutManager();
    }

    /**
     * A grid with a span count of 1, turned horizontal, lays items out in one row that scrolls
     * sideways.
     */
    private class DoubleListLayoutManager extends GridLayoutManager {
        private static final int columnCounter = 1;

        public DoubleListLayoutManager() {
            super(context, columnCounter);
            setOrientation(HORIZONTAL);
            addItemDecoration(new SpaceItemDecoration((int) Utils.dpToPx(getContext(), 8)));
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        class SpaceItemDecoration extends RecyclerView.ItemDecoration {

            int mSpace;

            public SpaceItemDecoration(int mSpace) {
                this.mSpace = mSpace;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Because columnCounter is 1, every position % 1 is 0, so the first branch always
                // applies. With 8 dp equal to 16 px, each cell gets top 16, bottom 8 and right 16.
                // Only position 0 (less than 1) also gets left 16 as a leading margin.
                if (parent.getChildAdapterPosition(view) % columnCounter == 0) {
                    outRect.bottom = mSpace / 2;
                    outRect.top = mSpace;
                } else {
                    outRect.bottom = mSpace;
                    outRect.top = mSpace / 2;
                }
                outRect.right = mSpace;
                if (parent.getChildAdapterPosition(view) < columnCounter) {
                    outRect.left = mSpace;
                }
            }
        }
    }

    /**
     * The cell view is cast to PropPickerItem, so every cell class the adapter creates must be
     * one. Routing clicks to the outer view lets it resolve the position with
     * getChildAdapterPosition.
     */
    private class PropItemViewHolder extends RecyclerView.ViewHolder {

        private PropPickerItem item;

        public PropItemViewHolder(View v) {
            super(v);
            item = (PropPickerItem) v;
            v.setOnClickListener(PropPickerRecyclerView.this);
            v.setOnLongClickListener(PropPickerRecyclerView.this);
        }
    }

    private class PropInfoSetAdapter extends RecyclerView.Adapter<PropItemViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // PropInfoStubDrawable is tested first, so it wins over the PropInfoStub branch for
            // any object that is both.
            PropInfo info = propInfoSet.items.get(position);
            if (info instanceof PropInfoStubDrawable) {
                return ITEM_VIEW_TYPE_EMPTY_DRAWABLE;
            } else if (info instanceof PropInfoStub) {
                switch (((PropInfoStub) info).stubType) {
                    case PropInfoStub.STUB_TYPE_EMPTY:
                        return ITEM_VIEW_TYPE_EMPTY;
                    case PropInfoStub.STUB_TYPE_CREATE_P2A:
                        return ITEM_VIEW_TYPE_CREATE_P2A;
                }
                // Other stub types fall back to an empty cell.
                return ITEM_VIEW_TYPE_EMPTY;
            } else if (info instanceof PropInfoLocalHair && ((PropInfoLocalHair) info).previewDrawable == 0) {
                // A local hair entry whose previewDrawable id is 0 gets an empty cell instead of a
                // prop cell.
                return ITEM_VIEW_TYPE_EMPTY;
            }
            return ITEM_VIEW_TYPE_PROP;
        }

        @Override
        public PropItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PropItemViewHolder holder;
            if (viewType == ITEM_VIEW_TYPE_PROP) {
                holder = new PropItemViewHolder(new PropPickerItem(context));
            } else if (viewType == ITEM_VIEW_TYPE_CREATE_P2A) {
                createP2AItemView = new PropPickerItemCreateP2A(context);
                // Scheduling happens as soon as the cell is created, and the delay means the
                // anchor lookup inside the runnable happens later, not now.
                tryShowTooltip();
                holder = new PropItemViewHolder(createP2AItemView);
            } else if (viewType == ITEM_VIEW_TYPE_EMPTY_DRAWABLE) {
                holder = new PropItemViewHolder(new PropPickerItemEmptyDrawable(context));
            } else {
                holder = new PropItemViewHolder(new PropPickerItemEmpty(context));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(PropItemViewHolder holder, int position) {
            PropInfo info = propInfoSet.items.get(position);
            // propInfoManager is dereferenced for every bind, so setData must supply a non-null
            // getter whenever the set has items.
            holder.item.setProp(info,
                    propInfoManager.getDownloadStatus(info),
                    propInfoManager.isPropSelected(info),
                    propInfoManager.isPropNew(info));
        }

        @Override
        public int getItemCount() {
            // A null set means zero items, but a non-null set must have a non-null items list.
            return propInfoSet == null ? 0 : propInfoSet.items.size();
        }
    }

    public void onPageSelected(boolean selected) {
        pageSelected = selected;
        if (!selected) {
            hideCreateAvatarToolTip();
        } else {
            // If the avatar already exists and the tooltip was never shown, the flag is set and
            // nothing is shown, so that user never sees the create-avatar hint.
            if (propInfoSet != null && propInfoSet.isAvatarCreated() && sharedPreferences != null && !sharedPreferences.getBoolean(KEY_AVATAR_CREATE_TOOLTIP_SHOWN, false)) {
                sharedPreferences.edit().putBoolean(KEY_AVATAR_CREATE_TOOLTIP_SHOWN, true).apply();
                return;
            }
            tryShowTooltip();
        }
    }

    private void tryShowTooltip() {
        if (canShowCreateAvatarTooltip()) {
            // A show still waiting is cancelled before the field takes the new one.
            Utils.handler.removeCallbacks(showTooltipRunnable);
            showTooltipRunnable = new Runnable() {
                @Override
                public void run() {
                    // The conditions are checked again after the delay, since the page, anchor or
                    // flag may have changed in that second.
                    if (canShowCreateAvatarTooltip()) {
                        // The anchor is the circle_bg child of the latest create-avatar cell, and
                        // the flag is written only after the tooltip is actually shown.
                        toolTipHelper.showToolTip(createP2AItemView.findViewById(R.id.circle_bg), toolTipRootView, R.string.tap_to_create_avatar, true);
                        sharedPreferences.edit().putBoolean(KEY_AVATAR_CREATE_TOOLTIP_SHOWN, true).apply();
                    }
                }
            };
            Utils.handler.postDelayed(showTooltipRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the pending show is cancelled here; a tooltip already on screen is not hidden by
        // this method.
        if (showTooltipRunnable != null) {
            Utils.handler.removeCallbacks(showTooltipRunnable);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Every input must be present: a selected page, a create-avatar cell, a root view from
     * setToolTipRootView, data, preferences, and the flag still unset.
     */
    private boolean canShowCreateAvatarTooltip() {
        return pageSelected && createP2AItemView != null &&
                toolTipRootView != null && propInfoSet != null && sharedPreferences != null && !sharedPreferences.getBoolean(KEY_AVATAR_CREATE_TOOLTIP_SHOWN, false);
    }
}
