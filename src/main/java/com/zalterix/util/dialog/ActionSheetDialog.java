package com.zalterix.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterix.amino.R;

/**
 * A list of actions at the bottom of the window, under an optional title. Tapping an item dismisses
 * the sheet and tells the listener the item's index, in the order the items were added.
 */
public class ActionSheetDialog extends Dialog {
    private final LinearLayout items;
    private DialogInterface.OnClickListener listener;
    private int count;

    public ActionSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        setContentView(items);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title) {
        TextView view = new TextView(getContext());
        view.setText(title);
        view.setGravity(Gravity.CENTER);
        items.addView(view, 0);
    }

    /**
     * Adds an item; style 32 shows it as a destructive action.
     */
    public void addItem(int textRes, int style) {
        final int which = count++;
        Button item = new Button(getContext());
        item.setText(textRes);
        if (style == AlertDialog.STYLE_NEGATIVE) item.setTextColor(getContext().getResources().getColor(R.color.alert_negative));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onClick(ActionSheetDialog.this, which);
            }
        });
        items.addView(item);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}
