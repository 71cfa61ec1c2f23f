package com.zalterix.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterix.amino.R;

/**
 * The app's dialog over the whole window: its built-in layout has a title, a message and a row of
 * buttons on a dimmed view (R.id.root); setContentView swaps in a layout of the caller's own.
 */
public class AlertDialog extends Dialog {
    /**
     * Button styles: a cancelling or leaving action, and the main action.
     */
    public static final int STYLE_NEGATIVE = 32;
    public static final int STYLE_POSITIVE = 4;

    private final TextView title;
    private final TextView message;
    private final LinearLayout buttons;

    public AlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_alert);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        title = findViewById(R.id.alert_title);
        message = findViewById(R.id.alert_message);
        buttons = findViewById(R.id.alert_buttons);
    }

    public void setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitleColor(int color) {
        title.setTextColor(color);
    }

    public void setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void addButton(int resId, int style, View.OnClickListener listener) {
        addButton(getContext().getString(resId), style, listener);
    }

    /**
     * Adds a button that runs the listener (if any), then dismisses the dialog.
     */
    public void addButton(String text, int style, final View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        if (style == STYLE_NEGATIVE) button.setTextColor(getContext().getResources().getColor(R.color.alert_negative));
        if (style == STYLE_POSITIVE) button.setTextColor(getContext().getResources().getColor(R.color.alert_positive));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                dismiss();
            }
        });
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
}
