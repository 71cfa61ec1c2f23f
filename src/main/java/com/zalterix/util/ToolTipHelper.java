package com.zalterix.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterix.amino.R;

/**
 * A text bubble pointing at an anchor view, laid over a root view (a ViewGroup that holds it), above
 * or below the anchor. One bubble at a time.
 */
public class ToolTipHelper {
    private TextView toolTip;

    /**
     * Shows the bubble above the anchor.
     */
    public void showToolTip(View anchor, View root, int textRes) {
        showToolTip(anchor, root, textRes, true);
    }

    public void showToolTip(final View anchor, View root, int textRes, final boolean above) {
        hideToolTip();
        if (anchor == null || !(root instanceof ViewGroup)) return;
        final ViewGroup container = (ViewGroup) root;
        final TextView bubble = new TextView(root.getContext());
        bubble.setText(textRes);
        bubble.setBackgroundResource(R.drawable.tooltip_bubble);
        bubble.setTextColor(0xFFFFFFFF);
        bubble.setGravity(Gravity.CENTER);
        int pad = (int) Utils.dpToPx(root.getContext(), 8);
        bubble.setPadding(pad, pad / 2, pad, pad / 2);
        container.addView(bubble, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolTip = bubble;
        // Placed once the bubble is measured: centred on the anchor, in the root's coordinates.
        bubble.post(new Runnable() {
            @Override
            public void run() {
                int[] a = new int[2], c = new int[2];
                anchor.getLocationInWindow(a);
                container.getLocationInWindow(c);
                bubble.setX(a[0] - c[0] + (anchor.getWidth() - bubble.getWidth()) / 2f);
                bubble.setY(above ? a[1] - c[1] - bubble.getHeight() : a[1] - c[1] + anchor.getHeight());
            }
        });
    }

    public void hideToolTip() {
        if (toolTip != null && toolTip.getParent() instanceof ViewGroup) {
            ((ViewGroup) toolTip.getParent()).removeView(toolTip);
        }
        toolTip = null;
    }
}
