package com.zalterix.config;

import android.content.SharedPreferences;

import com.zalterix.app.NVContext;

/**
 * The app's settings, kept in the "prefs" preferences: the current community and the API server.
 */
public class ConfigService {
    public static final String KEY_COMMUNITY_ID = "communityId";
    public static final String KEY_API_BASE_URL = "apiBaseUrl";

    private final SharedPreferences prefs;

    public ConfigService(NVContext context) {
        prefs = context.getService("prefs");
    }

    public int getCommunityId() {
        return prefs.getInt(KEY_COMMUNITY_ID, 0);
    }

    /**
     * The API server's base URL, such as "http://127.0.0.1:8080"; null until set.
     */
    public String getApiBaseUrl() {
        return prefs.getString(KEY_API_BASE_URL, null);
    }
}
