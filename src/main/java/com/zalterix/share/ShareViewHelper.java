package com.zalterix.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.zalterix.model.ChatThread;
import com.zalterix.model.NVObject;
import com.zalterix.util.NVToast;
import com.zalterix.util.Utils;
import com.zalterix.util.statistics.StatisticsService;

/**
 * Shares an object's link; source names the screen it is shared from.
 */
public class ShareViewHelper {
    private final Context context;
    /**
     * Read on each copyLink call, so set it before copying; a null value is handed to the event as
     * it stands.
     */
    public String source;

    public ShareViewHelper(Context context) {
        this.context = context;
    }

    /**
     * Static so a link can be built without a helper; the thread must not be null.
     */
    public static String link(ChatThread thread) {
        return "ndc://" + NVObject.objectTypeName(thread.objectType()) + "/" + thread.id();
    }

    /**
     * Puts the thread's link on the clipboard and shows the message.
     */
    public void copyLink(ChatThread thread, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(thread.title, link(thread)));
        ((StatisticsService) Utils.getNVContext(context).getService("statistics")).event("Copy Link").source(source);
        NVToast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
