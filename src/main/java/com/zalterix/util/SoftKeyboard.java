package com.zalterix.util;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and tells an observer when it appears or goes away.
 */
public class SoftKeyboard {

    public static void showSoftKeyboard(View view) {
        view.requestFocus();
        imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view) {
        imm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Calls back with Boolean.TRUE when the keyboard shows and Boolean.FALSE when it hides, on each
     * change, until the observer is disposed.
     */
    public static KeyboardObserver observeKeyboard(View view, Callback<Boolean> callback) {
        KeyboardObserver observer = new KeyboardObserver(view, callback);
        view.getViewTreeObserver().addOnGlobalLayoutListener(observer);
        return observer;
    }

    private static InputMethodManager imm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        private final View view;
        private final Callback<Boolean> callback;
        private boolean visible;

        KeyboardObserver(View view, Callback<Boolean> callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        public void onGlobalLayout() {
            boolean now = AndroidBug5497Workaround.measure(view) > 0;
            if (now != visible) {
                visible = now;
                callback.call(now);
            }
        }

        public void dispose() {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
