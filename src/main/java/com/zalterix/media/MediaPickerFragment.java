package com.zalterix.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalterix.model.Media;
import com.zalterix.util.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A headless fragment that picks images and videos with the system picker and hands them back as
 * Media (type 100 image, 103 video), together with the info bundle the pick was started with.
 */
public class MediaPickerFragment extends Fragment {
    public static final int REQUEST_PICK = 1;

    public interface OnResultListener {
        void onPickMediaResult(List<Media> list, Bundle info);
    }

    public OnResultListener listener;
    private Callback<Boolean> requestActivityResultCallback;
    private Bundle info;
    private int maxCount;

    /**
     * Opens the system picker for images and videos. mode 0 is the picker (no camera); at most
     * maxCount items come back. photoDir is where a taken photo would go.
     */
    public void pickMedia(File photoDir, Bundle info, int mode, int maxCount) {
        this.info = info;
        this.maxCount = maxCount;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        if (requestActivityResultCallback != null) requestActivityResultCallback.call(true);
        startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Told true when the picker is opened and false when its result is back.
     */
    public void setRequestActivityResultCallback(Callback<Boolean> callback) {
        requestActivityResultCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return;
        if (requestActivityResultCallback != null) requestActivityResultCallback.call(false);
        if (resultCode != Activity.RESULT_OK || data == null || listener == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Media> list = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(uris.size(), maxCount))) {
            String type = getContext().getContentResolver().getType(uri);
            Media media = new Media();
            media.type = type != null && type.startsWith("video/") ? 103 : 100;
            media.url = uri.toString();
            list.add(media);
        }
        listener.onPickMediaResult(list, info);
    }
}
