package com.zalterix.notification;

import com.zalterix.model.NVObject;

/**
 * An in-app notification: an action on an object, keyed by the object's id.
 */
public class Notification {
    public String id;
    public String action;
    public Object obj;

    public Notification(String action, Object obj) {
        this.action = action;
        this.obj = obj;
        if (obj instanceof NVObject) id = ((NVObject) obj).id();
    }
}
