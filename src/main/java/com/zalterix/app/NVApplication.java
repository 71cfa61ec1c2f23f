/*
 * The root NVContext and the app's service registry. getService looks a name up in a map, calls
 * createService on the first request and caches the result. Each name therefore maps to one
 * instance for the life of the process. It also carries a notification bus: activities and
 * fragments add and remove themselves, and sendNotification passes a Notification to each
 * registered listener in order.
 */
package com.zalterix.app;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zalterix.account.AccountService;
import com.zalterix.chat.call.CallScreenService;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.util.ChatService;
import com.zalterix.config.ConfigService;
import com.zalterix.livelayer.LiveLayerService;
import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;
import com.zalterix.services.PushInviteHelper;
import com.zalterix.theme.ThemePackService;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.statistics.StatisticsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application: owns the service registry, which makes each named service once, and the
 * notification bus.
 */
public class NVApplication extends Application implements NVContext {

    /**
     * Maps a name to its service and is filled lazily; it is read and written only inside
     * synchronized getService.
     */
    private final Map<String, Object> services = new HashMap<>();
    private final List<NotificationListener> notificationListeners = new ArrayList<>();

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The cast is unchecked: if the caller's T does not match the stored service, the
     * ClassCastException comes at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T getService(String name) {
        Object service = services.get(name);
        if (service == null) {
            // An unknown name throws here before put, so nothing is cached for it.
            service = createService(name);
            services.put(name, service);
        }
        return (T) service;
    }

    private Object createService(String name) {
        switch (name) {
            case "prefs":
                return PreferenceManager.getDefaultSharedPreferences(this);
            case "account":
                return new AccountService(this);
            case "config":
                return new ConfigService(this);
            case "api":
                return new ApiService(this);
            case "chat":
                return new ChatService(this);
            case "liveLayer":
                return new LiveLayerService(this);
            case "statistics":
                return new StatisticsService();
            case "rtc":
                return new RtcService(this);
            case "callScreen":
                return new CallScreenService(this);
            case "screenRoom":
                return new ScreenRoomService(this);
            case "pushInvite":
                return new PushInviteHelper(this);
            case "themePack":
                return new ThemePackService(this);
            default:
                // For example, getService("foo") throws with the message "no service foo".
                throw new IllegalArgumentException("no service " + name);
        }
    }

    public void addNotificationListener(NotificationListener listener) {
        // A listener is stored at most once, so adding it twice and removing it once leaves it off
        // the list.
        if (!notificationListeners.contains(listener)) notificationListeners.add(listener);
    }

    public void removeNotificationListener(NotificationListener listener) {
        // If the listener is absent, nothing changes.
        notificationListeners.remove(listener);
    }

    public void sendNotification(Notification notification) {
        // Iterates over a copy, so a listener can add or remove itself during delivery without a
        // ConcurrentModificationException. Delivery runs on the caller's thread, in registration
        // order.
        for (NotificationListener listener : new ArrayList<>(notificationListeners)) {
            listener.onNotification(notification);
        }
    }
}
