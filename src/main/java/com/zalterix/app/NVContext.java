package com.zalterix.app;

import android.content.Context;

/**
 * Anything that can reach the app's services by name: the application, its activities and fragments.
 */
public interface NVContext {
    Context getContext();

    <T> T getService(String name);
}
