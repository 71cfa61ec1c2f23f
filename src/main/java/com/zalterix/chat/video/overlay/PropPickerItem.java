/*
 * Draws one cell of a prop picker: a thumbnail, a status icon or a centred failure icon, a
 * download progress bar, a badge for newly created avatars, and a selection mark. setProp resets
 * the state of the cell and then sets it from the prop type and the download status it is given.
 * For user-created P2A avatars whose task is still running, a Runnable on the shared Utils.handler
 * refreshes progress each second until the prop's estimated time passes. Both setProp and
 * detaching from the window remove that Runnable, so a recycled or detached cell does not keep
 * polling for a stale prop.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalterix.amino.R;
import com.zalterix.chat.p2a.P2AHelper;
import com.zalterix.chat.p2a.P2APreferenceHelper;
import com.zalterix.util.Utils;
import com.zalterix.widget.NVImageView;

public class PropPickerItem extends FrameLayout {

    private NVImageView image;
    private NVImageView status;
    private NVImageView statusCenter;
    private ProgressBar progress;

    protected View selectedView;
    P2AHelper p2AHelper;
    P2APreferenceHelper p2APreferenceHelper;
    PropInfo propInfo;
    View newCreated;

    public PropPickerItem(Context context) {
        this(context, null);
    }

    public PropPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getItemLayout is called from the constructor, so an override runs before any field
        // initialisers of the subclass.
        inflate(getContext(), getItemLayout(), this);
        this.image = findViewById(R.id.item_image);
        this.selectedView = findViewById(R.id.item_selected);
        this.status = findViewById(R.id.item_status);
        this.statusCenter = findViewById(R.id.status_center);
        this.progress = findViewById(R.id.item_progress);
        p2AHelper = new P2AHelper(Utils.getNVContext(getContext()));
        p2APreferenceHelper = new P2APreferenceHelper(getContext());
        newCreated = findViewById(R.id.new_created);
    }

    /**
     * Reads the propInfo set by setProp, so it must only be posted after a prop is bound.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(progress != null) {
                // The helper's fraction is scaled to the bar's range, e.g. 0.4 with a max of 100
                // gives 40.
                progress.setProgress((int) (p2AHelper.getAvatarDownloadProgress(propInfo) * progress.getMax()));
            }
            // Polling stops once the current time passes the prop's estimated finish time; until
            // then it posts itself again one second later.
            if(System.currentTimeMillis() <= propInfo.getEstimatedTime().getTime()) {
                Utils.handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Subclasses can override this to inflate another layout, which must still contain the view
     * ids looked up in the constructor.
     */
    protected int getItemLayout() {
        return R.layout.rtc_chat_prop_picker_item_layout;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.handler.removeCallbacks(runnable);
    }

    public void setProp(PropInfo propInfo, PropDownloader.DownloadStatusInfo downloadStatus, boolean isSelected, boolean isNew) {
        this.propInfo = propInfo;
        // Every indicator is hidden first, so a cell reused for another prop keeps none of its
        // earlier icons.
        this.statusCenter.setVisibility(GONE);
        this.status.setVisibility(GONE);
        newCreated.setVisibility(GONE);
        // Local hair props show a bundled drawable; every other prop loads its thumbnail from a
        // URL.
        if (propInfo instanceof PropInfoLocalHair) {
            image.setImageResource(((PropInfoLocalHair) propInfo).previewDrawable);
        } else {
            image.setImageUrl(propInfo.getThumbnailUrl());
        }

        if (propInfo.type == PropInfo.PROPS_TYPE_NORMAL) {
            image.setAlpha(1f);
            // Normal props never poll, so any poll left from an earlier P2A binding is cancelled.
            Utils.handler.removeCallbacks(runnable);
            progress.setVisibility(GONE);
            // Returning here skips the selection update at the end, so the selection mark keeps
            // its previous state.
            if (downloadStatus == null) return;
            // Status 0 shows the not-downloaded icon, -1 the error icon and 1 a dimmed image with
            // progress; any other value adds nothing.
            switch (downloadStatus.downloadStatus) {
                case 0:
                    status.setVisibility(View.VISIBLE);
                    status.setImageResource(R.drawable.ic_rtc_prop_picker_undownload);
                    break;
                case -1:
                    status.setVisibility(View.VISIBLE);
                    status.setImageResource(R.drawable.ic_rtc_prop_pricker_download_error);
                    break;
                case 1:
                    this.image.setAlpha(0.5f);
                    this.progress.setVisibility(VISIBLE);
                    this.progress.setProgress((int) (downloadStatus.progress * progress.getMax()));
                    break;
            }
        } else if (propInfo.type == PropInfo.PROPS_TYPE_P2A) {
            image.setAlpha(1f);
            this.progress.setVisibility(GONE);
            // A poll left from an earlier binding is cancelled even when no status is given, so
            // repeated binds never queue more than one poll.
            Utils.handler.removeCallbacks(runnable);
            // As with normal props, a null status returns before the selection mark is updated.
            if (downloadStatus == null) return;
            // User-created avatars keep polling unless their task failed or succeeded.
            boolean needUpdate = propInfo.isUserCreated() && propInfo.status != PropInfo.P2A_TASK_STATUS_FAILED
                    && propInfo.status != PropInfo.P2A_TASK_STATUS_SUCCESS;
            if (needUpdate) {
                Utils.handler.postDelayed(runnable, 1000);
            }
            // A failed task is checked before any download code, so its creation-failed icon takes
            // precedence.
            if (propInfo.status == PropInfo.P2A_TASK_STATUS_FAILED) {
                statusCenter.setVisibility(View.VISIBLE);
                statusCenter.setImageResource(R.drawable.ic_p2a_create_fail);
            } else if (downloadStatus.downloadStatus == -1) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(R.drawable.ic_rtc_prop_pricker_download_error);
            } else if (downloadStatus.downloadStatus == 2) {
                // The new badge appears only on a downloaded avatar (status 2) that is new and not
                // the current selection.
                if (!isSelected && isNew) {
                    newCreated.setVisibility(View.VISIBLE);
                }
            } else if (downloadStatus.downloadStatus == 1 ||
                    downloadStatus.downloadStatus == 3) {
                this.image.setAlpha(0.5f);
                this.progress.setVisibility(VISIBLE);
                if (propInfo.isUserCreated()) {
                    // User-created avatars take their progress from the helper, which is also
                    // given the download status, rather than from the raw download fraction.
                    this.progress.setProgress((int) (p2AHelper.getAvatarDownloadProgress(propInfo, downloadStatus) * progress.getMax()));
                } else {
                    this.progress.setProgress((int) (downloadStatus.progress * progress.getMax()));
                }
            } else if (downloadStatus.downloadStatus == 0) {
                status.setVisibility(View.VISIBLE);
                status.setImageResource(R.drawable.ic_rtc_prop_picker_undownload);
            }
        }
        // INVISIBLE keeps the mark's space in the layout, so selecting a cell does not shift its
        // content; props of other types reach this line with only the thumbnail set.
        selectedView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }
}
