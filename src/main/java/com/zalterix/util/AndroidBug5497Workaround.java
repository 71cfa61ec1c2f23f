package com.zalterix.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * The soft keyboard's height, measured as the part of the window it covers (the window keeps its
 * height while the keyboard shows, Android bug 5497). The last height seen is kept.
 */
public class AndroidBug5497Workaround {
    private static int keyboardHeight;

    /**
     * The last known keyboard height in px; 0 while unknown.
     */
    public static int getKeyboardHeight(Activity activity) {
        measure(activity.getWindow().getDecorView());
        return keyboardHeight;
    }

    /**
     * The height of the window part hidden under the keyboard now (0 when it is hidden); a
     * keyboard taller than 15% of the window is kept as the last known height.
     */
    static int measure(View view) {
        View root = view.getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int covered = Math.max(0, root.getHeight() - visible.bottom);
        if (covered > root.getHeight() * 0.15f) {
            keyboardHeight = covered;
            return covered;
        }
        return 0;
    }
}
