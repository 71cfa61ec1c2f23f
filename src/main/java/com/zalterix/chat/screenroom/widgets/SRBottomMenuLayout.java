/*
 * Each item in ITEMS reports its index to the listener when tapped. The role, thread-owner and
 * avatar flags are kept as fields, and every setter calls updateItems(), which recomputes item
 * visibility from all three together. Both panels open only through toggle(), which hides the
 * other panel first, so the toggle calls leave at most one panel visible. The check and hide
 * methods let callers close an open panel, for example before handling another tap.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.video.view.CheckableImageView;

/**
 * The screening room's bottom menu: a bar (chat, host mic, host controls, controls, report) under two
 * panels it opens one at a time, the host's (who may join, bulletin) and the controls (own mic,
 * camera, flip, props, beauty). Each item tells the listener its action code. The items shown
 * follow the role (1 host, 2 presenter, 3 audience); in landscape the menu stands at the side.
 */
public class SRBottomMenuLayout extends LinearLayout {

    public interface ItemClickListener {
        void onClickEvent(int type);
    }

    /**
     * The items by action code: 0 chat input, 1 host mic, 2 who may join, 3 props, 4 beauty, 5 own
     * mic, 6 own camera, 7 flip camera, 8 report, 9 bulletin, 10 host panel, 11 controls panel.
     */
    private static final int[] ITEMS = {R.id.sr_chat, R.id.sr_mic, R.id.sr_permission, R.id.sr_props,
            R.id.sr_beauty, R.id.sr_toggle_voice, R.id.sr_toggle_video, R.id.sr_switch_camera, R.id.sr_report,
            R.id.sr_post_bulletin, R.id.sr_host_controls, R.id.sr_controller};

    private final LinearLayout hostPanel, controllerPanel, bar;
    private ItemClickListener listener;
    private boolean avatarEnabled, threadOwner;
    /**
     * Starts as audience, so until configUserRole is called the mic and controls items are hidden
     * and report is shown.
     */
    private int role = 3;

    public SRBottomMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.sr_bottom_menu_layout, this);
        hostPanel = findViewById(R.id.sr_host_panel);
        controllerPanel = findViewById(R.id.sr_controller_panel);
        bar = findViewById(R.id.sr_bar);
        // The action code is the item's index in ITEMS, so reordering that array changes the codes
        // every listener receives; the final copy is needed for the anonymous listener to capture
        // it.
        for (int i = 0; i < ITEMS.length; i++) {
            final int type = i;
            findViewById(ITEMS[i]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before setItemClickListener are dropped.
                    if (listener != null) listener.onClickEvent(type);
                }
            });
        }
        // Applies the default audience role so the first layout already matches it.
        updateItems();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void updateVoiceMutedStatus(boolean muted) {
        ((CheckableImageView) findViewById(R.id.sr_mic)).setChecked(muted);
    }

    public void updateControllerViews(boolean isVoiceMuted, boolean isVideoMuted) {
        ((CheckableImageView) findViewById(R.id.sr_toggle_voice)).setChecked(isVoiceMuted);
        ((CheckableImageView) findViewById(R.id.sr_toggle_video)).setChecked(isVideoMuted);
    }

    public boolean containsVisibleAttachView() {
        return isHostControllerContainerVisible() || isControllerContainerVisible();
    }

    public void hideAttachViews() {
        hostPanel.setVisibility(GONE);
        controllerPanel.setVisibility(GONE);
    }

    public View getControllerContainer() {
        return controllerPanel;
    }

    public void hideHostControllerContainer() {
        hostPanel.setVisibility(GONE);
    }

    public void hideControllerContainer() {
        controllerPanel.setVisibility(GONE);
    }

    public void toggleHostControllerContainer() {
        toggle(hostPanel, controllerPanel);
    }

    public void toggleControllerContainer() {
        toggle(controllerPanel, hostPanel);
    }

    private void toggle(View panel, View other) {
        // The new state is read before the other panel is hidden: tapping the button of an open
        // panel closes it, and opening one closes the other.
        boolean show = panel.getVisibility() != VISIBLE;
        other.setVisibility(GONE);
        panel.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isHostControllerContainerVisible() {
        return hostPanel.getVisibility() == VISIBLE;
    }

    public boolean isControllerContainerVisible() {
        return controllerPanel.getVisibility() == VISIBLE;
    }

    public void setAvatarEnabled(boolean enabled) {
        avatarEnabled = enabled;
        updateItems();
    }

    public void setSrPermissionActionType(int action) {
        // Actions 1 to 3 pick the matching label, so action 2 shows texts[1], the second label;
        // any other value, such as 0, shows the plain title.
        int[] texts = {R.string.sr_permission_action_1, R.string.sr_permission_action_2, R.string.sr_permission_action_3};
        ((TextView) findViewById(R.id.sr_permission)).setText(action >= 1 && action <= 3 ? texts[action - 1] : R.string.sr_permission_title);
    }

    public void setThreadOwner(boolean owner) {
        threadOwner = owner;
        updateItems();
    }

    public void configUserRole(int role) {
        this.role = role;
        updateItems();
    }

    public void setLandscape(boolean landscape) {
        // In landscape the whole menu runs sideways while each row stacks its items vertically,
        // which stands the menu at the screen's side.
        setOrientation(landscape ? HORIZONTAL : VERTICAL);
        for (LinearLayout row : new LinearLayout[]{hostPanel, controllerPanel, bar}) {
            row.setOrientation(landscape ? VERTICAL : HORIZONTAL);
        }
    }

    private void updateItems() {
        // Host (1) sees mic, controls and host controls but not report; presenter (2) sees mic,
        // controls and report; audience (3) sees only report. Bulletin follows thread ownership
        // and props follow the avatar flag, whatever the role.
        show(R.id.sr_mic, role != 3);
        show(R.id.sr_controller, role != 3);
        show(R.id.sr_host_controls, role == 1);
        show(R.id.sr_report, role != 1);
        show(R.id.sr_post_bulletin, threadOwner);
        show(R.id.sr_props, avatarEnabled);
        // Panels whose opening button the role just lost are closed, since nothing else in this
        // view could close them: both for audience, the host panel for a presenter.
        if (role == 3) hideAttachViews();
        else if (role == 2) hideHostControllerContainer();
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? VISIBLE : GONE);
    }
}
