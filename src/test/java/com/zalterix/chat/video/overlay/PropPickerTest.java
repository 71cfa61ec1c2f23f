/*
 * Robolectric tests for the prop picker strip and the filter strip, using views in a plain
 * activity's FrameLayout. strip() attaches a picker, gives it a getter that reads each prop's
 * download status from its id suffix and its selection from the field selected, then runs the main
 * looper so the cells are bound. cell() then reads the bound view at each adapter position. The
 * tests check how each state is drawn, that clicks are reported, when the create-avatar tooltip
 * appears, and that choosing a filter selects one cell.
 */
package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.util.JacksonUtils;
import com.zalterix.video.filter.BeautyFilterStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PropPickerTest {
    Activity activity;
    FrameLayout root;
    /**
     * The id the getter reports as selected; a change shows only after notifyDataChanged.
     */
    String selected;

    @Before
    public void setUp() throws Exception {
        TestSupport.start("u1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    static PropInfo prop(String id, int type, int status, String extensions) {
        PropInfo p = new PropInfo();
        p.id = id;
        p.type = type;
        p.status = status;
        // Each prop gets a preview path, so the test can wait for its image to load.
        p.previewUrl = "/files/props/me.png";
        p.extensions = JacksonUtils.readAs(extensions, ObjectNode.class);
        return p;
    }

    /**
     * Position 0 always holds a PropInfoStub with stubType 1, drawn as the create cell, so the
     * given props start at position 1.
     */
    static PropInfoSet set(PropInfo... items) {
        PropInfoStub create = new PropInfoStub();
        create.stubType = 1;
        PropInfoSet set = new PropInfoSet();
        set.items = new ArrayList<>(Arrays.asList(create));
        set.items.addAll(Arrays.asList(items));
        return set;
    }

    PropPickerRecyclerView strip(PropInfoSet set) {
        PropPickerRecyclerView strip = new PropPickerRecyclerView(activity, null);
        root.addView(strip, new FrameLayout.LayoutParams(1000, 200));
        // The tooltip is added to root, which is where toolTip() looks for it.
        strip.setToolTipRootView(root);
        // Download state by id: "<name>_<status>"; every prop counts as new.
        strip.setData(set, new PropPickerRecyclerView.PropInfoGetter() {
            public PropDownloader.DownloadStatusInfo getDownloadStatus(PropInfo info) {
                PropDownloader.DownloadStatusInfo s = new PropDownloader.DownloadStatusInfo(
                        info.id == null ? 2 : Integer.parseInt(info.id.substring(info.id.indexOf('_') + 1)));
                // A progress of 0.5 shows as 50 on the progress bar and as a 0.5 image alpha in
                // the cell with status 1.
                s.progress = 0.5f;
                return s;
            }

            public boolean isPropSelected(PropInfo info) {
                return info.id != null && info.id.equals(selected);
            }

            public boolean isPropNew(PropInfo info) {
                return true;
            }
        });
        // Binding is posted to the main looper; without idling it, no view holders exist yet.
        ShadowLooper.idleMainLooper();
        return strip;
    }

    /**
     * The position must be laid out inside the strip's size, or no holder is found.
     */
    static View cell(android.support.v7.widget.RecyclerView strip, int i) {
        return strip.findViewHolderForAdapterPosition(i).itemView;
    }

    void assertIcon(int res, View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        Drawable expected = activity.getResources().getDrawable(res, null);
        // Constant states are compared because each getDrawable call builds a new Drawable, so the
        // drawables themselves never match.
        assertSame(expected.getConstantState(), ((ImageView) view).getDrawable().getConstantState());
    }

    @Test
    public void bindsEachStateAndReportsClicks() {
        String mine = "{\"isBuiltin\":false}";
        PropInfoSet set = set(prop("a_0", 0, 0, null), prop("b_-1", 0, 0, null), prop("c_1", 0, 0, null),
                prop("d_2", 1, 3, mine), prop("e_2", 1, 9, mine));
        PropPickerRecyclerView strip = strip(set);
        assertTrue(cell(strip, 0) instanceof PropPickerItemCreateP2A);
        // Status 0 shows the not-downloaded icon, -1 the error icon, and 1 a dimmed image with
        // progress.
        assertIcon(R.drawable.ic_rtc_prop_picker_undownload, cell(strip, 1).findViewById(R.id.item_status));
        assertIcon(R.drawable.ic_rtc_prop_pricker_download_error, cell(strip, 2).findViewById(R.id.item_status));
        View downloading = cell(strip, 3);
        assertEquals(0.5f, downloading.findViewById(R.id.item_image).getAlpha(), 0);
        assertEquals(50, ((ProgressBar) downloading.findViewById(R.id.item_progress)).getProgress());
        // The user-made prop with status 3 shows the new badge; with status 9 it shows the failure
        // icon instead.
        assertEquals(View.VISIBLE, cell(strip, 4).findViewById(R.id.new_created).getVisibility());
        assertEquals(View.GONE, cell(strip, 5).findViewById(R.id.new_created).getVisibility());
        assertIcon(R.drawable.ic_p2a_create_fail, cell(strip, 5).findViewById(R.id.status_center));
        final ImageView preview = cell(strip, 4).findViewById(R.id.item_image);
        // The preview loads asynchronously, so the test polls until a drawable is set.
        waitFor(() -> preview.getDrawable() != null);

        selected = "d_2";
        // Once "d_2" is selected, its cell shows the selection mark and hides the new badge; other
        // cells keep the mark INVISIBLE.
        strip.notifyDataChanged(false);
        assertEquals(View.GONE, cell(strip, 4).findViewById(R.id.new_created).getVisibility());
        assertEquals(View.VISIBLE, cell(strip, 4).findViewById(R.id.item_selected).getVisibility());
        assertEquals(View.INVISIBLE, cell(strip, 1).findViewById(R.id.item_selected).getVisibility());

        final List<String> clicks = new ArrayList<>();
        strip.setItemClickListener(new ItemClickListener<PropInfo>() {
            public void onItemClick(PropInfo item) {
                clicks.add("click " + item.id);
            }

            public void onItemLongClick(PropInfo item) {
                clicks.add("long " + item.id);
            }
        });
        // Position 3 holds "c_1" and position 2 holds "b_-1"; the list also proves the order of
        // the callbacks.
        cell(strip, 3).performClick();
        cell(strip, 2).performLongClick();
        assertEquals(Arrays.asList("click c_1", "long b_-1"), clicks);
    }

    TextView toolTip() {
        // The strip itself is not a TextView, so the first TextView child of root is the tooltip.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) return (TextView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void createAvatarToolTipOncePerAccount() {
        PropPickerRecyclerView strip = strip(set(prop("a_2", 1, 3, "{\"isBuiltin\":true}")));
        strip.onPageSelected(true);
        // The tooltip is still absent at 999 ms and appears at exactly 1000 ms; leaving the page
        // removes it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(null, toolTip());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(activity.getString(R.string.tap_to_create_avatar), toolTip().getText().toString());
        strip.onPageSelected(false);
        assertEquals(null, toolTip());

        // Once the tooltip has been shown, a new strip under the same account does not show it
        // again.
        strip(set()).onPageSelected(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, toolTip());

        // Clearing through the first strip's preferences also resets the flag for the next strip.
        strip.sharedPreferences.edit().clear().commit();
        strip(set(prop("b_2", 1, 3, "{\"isBuiltin\":false}"))).onPageSelected(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, toolTip());
        // With a non-builtin prop present, no tooltip appears, yet the flag is still set.
        assertTrue(strip.sharedPreferences.getBoolean(PropPickerRecyclerView.KEY_AVATAR_CREATE_TOOLTIP_SHOWN, false));
    }

    @Test
    public void filterStripSelectsOne() {
        FilterSelectorRecyclerView filters = new FilterSelectorRecyclerView(activity, null);
        root.addView(filters, new FrameLayout.LayoutParams(2000, 200));
        ShadowLooper.idleMainLooper();
        // The filter strip fills itself with 22 filters; the first is labelled with the normal
        // filter's string.
        assertEquals(22, filters.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.rtc_chat_beauty_filter_normal),
                ((TextView) cell(filters, 0).findViewById(R.id.item_filter_name)).getText().toString());
        assertEquals("Polaroid", ((TextView) cell(filters, 1).findViewById(R.id.item_filter_name)).getText().toString());
        assertNotNull(((ImageView) cell(filters, 21).findViewById(R.id.item_filter_img)).getDrawable());

        final List<String> picked = new ArrayList<>();
        filters.setItemClickListener(new ItemClickListener<FilterInfo>() {
            public void onItemClick(FilterInfo item) {
                picked.add(item.filterName);
            }

            public void onItemLongClick(FilterInfo item) {
            }
        });
        cell(filters, 3).performClick();
        filters.setCurrentFilter("no such filter");
        ShadowLooper.idleMainLooper();
        // The click at position 3 reports FILTERS_NAME[31]; setting an unknown filter reports
        // nothing more.
        assertEquals(Arrays.asList(BeautyFilterStub.FILTERS_NAME[31]), picked);
        for (int i = 0; i < 22; i++) {
            // After the unknown name, exactly one cell, position 3, keeps the selection mark.
            assertEquals(i == 3, cell(filters, i).findViewById(R.id.item_filter_selected).getVisibility() == View.VISIBLE);
        }
        assertFalse(picked.contains(null));
    }
}
