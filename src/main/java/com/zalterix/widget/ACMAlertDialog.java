package com.zalterix.widget;

import android.content.Context;
import android.view.View;

import com.zalterix.util.dialog.AlertDialog;

/**
 * The app's alert with a message and main-action buttons, given by resource.
 */
public class ACMAlertDialog extends AlertDialog {

    public ACMAlertDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void addButton(int textRes, View.OnClickListener listener) {
        addButton(textRes, STYLE_POSITIVE, listener);
    }
}
