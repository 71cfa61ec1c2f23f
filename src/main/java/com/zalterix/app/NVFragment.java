/*
 * Base class for the app's fragments. It reaches services through the application context,
 * registers itself on the notification bus when it implements NotificationListener, and reports
 * visibility through onActiveChanged. The param getters check the fragment's arguments first and
 * fall back to the hosting activity's intent extras.
 */
package com.zalterix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;

/**
 * Base fragment: services by name and params. A param missing from the arguments is read from the
 * hosting activity's intent, so a fragment added without arguments sees the screen's extras.
 */
public class NVFragment extends Fragment implements NVContext {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() must be non-null here, which holds once the fragment is attached.
        if (this instanceof NotificationListener) {
            ((NVApplication) getContext().getApplicationContext()).addNotificationListener((NotificationListener) this);
        }
    }

    @Override
    public void onDestroy() {
        if (this instanceof NotificationListener) {
            ((NVApplication) getContext().getApplicationContext()).removeNotificationListener((NotificationListener) this);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports true after the fragment resumes and false before it pauses, so subclasses can
        // start and stop work with visibility.
        onActiveChanged(true);
    }

    @Override
    public void onPause() {
        onActiveChanged(false);
        super.onPause();
    }

    protected void onActiveChanged(boolean active) {
    }

    @Override
    public <T> T getService(String name) {
        return ((NVContext) getContext().getApplicationContext()).getService(name);
    }

    /**
     * The arguments are used only when they contain this key. For example, with arguments {id} and
     * intent extras {id, thread}, "thread" is read from the intent. A key found nowhere is read
     * from an empty Bundle, which gives null, 0 or false.
     */
    private Bundle params(String key) {
        Bundle args = getArguments();
        if (args != null && args.containsKey(key)) return args;
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        return intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
    }

    public String getStringParam(String key) {
        return params(key).getString(key);
    }

    public int getIntParam(String key) {
        return params(key).getInt(key);
    }

    public boolean getBooleanParam(String key) {
        return params(key).getBoolean(key);
    }

    /**
     * The host must be an NVActivity, or this cast throws.
     */
    public void ensureLogin(Intent intent) {
        ((NVActivity) getActivity()).ensureLogin(intent);
    }

    public void sendNotification(Notification notification) {
        ((NVApplication) getContext().getApplicationContext()).sendNotification(notification);
    }
}
