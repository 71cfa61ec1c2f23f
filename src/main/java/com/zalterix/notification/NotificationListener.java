/*
 * A callback that receives each in-app Notification, with its action and object.
 */
package com.zalterix.notification;

public interface NotificationListener {
    void onNotification(Notification notification);
}
