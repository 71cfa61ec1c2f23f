/*
 * Shows the beauty filters as a horizontal strip, where each item has a preview image, a label and
 * a selection marker. A tap, or a call to setCurrentFilter, stores the chosen index in
 * currentSelectIndex, tells the listener and rebinds every item so that only the chosen one shows
 * its marker. Adapter positions are indices into the static FILTERS table, which all instances
 * share. The first instance created in the process replaces the placeholder label of entry 0 with
 * a localized string. Each item view sends its clicks back to this view's onClick.
 */
package com.zalterix.chat.video.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;
import com.zalterix.video.filter.BeautyFilterStub;
import com.zalterix.widget.NVImageView;
import com.zalterix.widget.recycleview.FixedRecyclerView;

public class FilterSelectorRecyclerView extends FixedRecyclerView implements View.OnClickListener {

    /**
     * Placeholder label for entry 0. The constructor replaces it with a localized string only
     * while the label still equals this value.
     */
    private static final String NONE = "None";

    /**
     * Shown from left to right, so an array index is also the adapter position and the value kept
     * in currentSelectIndex. Each entry pairs an engine filter name from
     * BeautyFilterStub.FILTERS_NAME with a display label and a preview mipmap. The array and its
     * entries are static and can be changed, so every instance sees the same data.
     */
    public static FilterInfo[] FILTERS = new FilterInfo[]{
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[0], NONE, R.mipmap.none),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[8], "Polaroid", R.mipmap.polaroid),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[24], "Blackwhite", R.mipmap.blackwhite),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[31], "Forest", R.mipmap.forest),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[1], "Nature", R.mipmap.nature),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[22], "Pink", R.mipmap.pink),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[23], "HDR", R.mipmap.hdr),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[2], "Delta", R.mipmap.delta),

            new FilterInfo(BeautyFilterStub.FILTERS_NAME[6], "Warm", R.mipmap.warm),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[29], "Silver", R.mipmap.silver),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[10], "Fuji", R.mipmap.fuji),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[13], "Kodak", R.mipmap.kodak),

            new FilterInfo(BeautyFilterStub.FILTERS_NAME[16], "Autumn", R.mipmap.autumn),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[17], "Sunshine", R.mipmap.sunshine),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[18], "Pearl", R.mipmap.pearl),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[20], "Dew", R.mipmap.dew),

            new FilterInfo(BeautyFilterStub.FILTERS_NAME[36], "Cruz", R.mipmap.cruz),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[37], "Keylime", R.mipmap.keylime),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[27], "Refreshing", R.mipmap.refreshing),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[30], "Sweet", R.mipmap.sweet),

            new FilterInfo(BeautyFilterStub.FILTERS_NAME[33], "Hongkong", R.mipmap.hongkong),
            new FilterInfo(BeautyFilterStub.FILTERS_NAME[34], "Cloud", R.mipmap.cloud)
    };

    /**
     * Static, so once the first constructor sets it, later instances in the same process skip the
     * label replacement.
     */
    public static boolean filtersReady = false;
    private final Context context;

    /**
     * May be null; a selection then only moves the highlight.
     */
    private ItemClickListener<FilterInfo> listener;

    /**
     * Index into FILTERS of the item that shows its marker. It starts at 0, the placeholder "None"
     * entry.
     */
    private int currentSelectIndex = 0;

    private final FiltersAdapter adapter;
    private final LinearLayoutManager layout;

    public FilterSelectorRecyclerView(Context context) {
        this(context, null);
    }

    public FilterSelectorRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterSelectorRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The new label is written into the shared static entry, so it stays in place for every
        // later instance and adapter bind.
        if (!filtersReady) {
            if (NONE.equals(FILTERS[0].filterDisplayName)) {
                FILTERS[0].filterDisplayName = context.getString(R.string.rtc_chat_beauty_filter_normal);
            }
            filtersReady = true;
        }

        adapter = new FiltersAdapter();
        setAdapter(adapter);
        layout = new LinearLayoutManager(getContext());
        setLayoutManager(layout);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        // 3dp is the base gap. The decoration puts one gap to the right of each item and three
        // gaps at the outer ends of the strip.
        addItemDecoration(new SpaceItemDecoration((int) Utils.dpToPx(getContext(), 3.0F)));
    }

    public void setItemClickListener(ItemClickListener<FilterInfo> listener){
        this.listener = listener;
    }

    /**
     * Matches on the engine name, not the display label; TextUtils.equals counts two nulls as
     * equal. On a match the listener fires even if that filter is already selected. With no match,
     * the selection and the listener are left alone. For example, passing FILTERS[3].filterName
     * sets currentSelectIndex to 3.
     */
    public void setCurrentFilter(String filterName){
        for(int i=0; i<FILTERS.length; i++){
            if(TextUtils.equals(filterName, FILTERS[i].filterName)){
                currentSelectIndex = i;
                if(listener != null){
                    listener.onItemClick(FILTERS[i]);
                }
                // A full refresh is needed because both the old and the new selected items must
                // rebind their marker.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A view that is being removed, or has not been laid out yet, reports NO_POSITION. Such a
        // click is only logged.
        int position = getChildAdapterPosition(v);
        if (position == NO_POSITION) {
            Log.w("FilterSelectorRecyclerView click with NO_POSITION");
        } else {
            // The position can index FILTERS directly because getItemCount returns FILTERS.length.
            FilterInfo filter = FILTERS[position];
            if (listener != null) {
                listener.onItemClick(filter);
            }
            currentSelectIndex = position;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * For example, at 2 px per dp mSpace is 6 px. Every item gets 6 px on the right. The first
     * item also gets 18 px on the left, and the last item gets 18 px on the right in place of 6.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        int mSpace;

        public SpaceItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The base ItemDecoration implementation clears outRect, so the offsets below start
            // from zero.
            super.getItemOffsets(outRect, view, parent, state);
            outRect.right = mSpace;
            // When there is only one item, this branch wins, and the wider right margin for the
            // last item is not applied.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = mSpace * 3;
            } else if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                outRect.right = mSpace * 3;
            }
        }
    }

    private class FiltersAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view itself; parent is passed
            // only so the item's layout params are resolved.
            return new FilterViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.rtc_chat_beauty_filter_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            try {
                holder.img.setImageDrawable(ContextCompat.getDrawable(getContext(), FILTERS[position].image));
            }catch (OutOfMemoryError e) {
                // preview image is optional; keep binding the rest of the item
            }
            holder.name.setText(FILTERS[position].filterDisplayName);
            // Uses GONE rather than INVISIBLE, so unselected items leave no room for the marker.
            holder.selected.setVisibility(position == currentSelectIndex? VISIBLE:GONE);
        }

        @Override
        public int getItemCount() {
            return FILTERS.length;
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private final NVImageView img;
        private final TextView name;
        private final View selected;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public FilterViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.item_filter_img);
            name = itemView.findViewById(R.id.item_filter_name);
            selected = itemView.findViewById(R.id.item_filter_selected);
            // Every holder sends clicks to the enclosing view, which finds the position with
            // getChildAdapterPosition.
            itemView.setOnClickListener(FilterSelectorRecyclerView.this);
        }
    }
}
