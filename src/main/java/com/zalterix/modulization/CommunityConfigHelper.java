package com.zalterix.modulization;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVContext;
import com.zalterix.config.ConfigService;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;

/**
 * A community's settings (GET /community/{id}/config), kept in the "community_config" preferences.
 * Each helper asks the server again and answers from the kept copy meanwhile; a setting not known
 * yet is off. onFetched, when set, is run once the server's settings are kept.
 */
public class CommunityConfigHelper {
    public Runnable onFetched;
    private final SharedPreferences prefs;
    private final String key;

    public CommunityConfigHelper(NVContext context) {
        this(context, ((ConfigService) context.getService("config")).getCommunityId());
    }

    public CommunityConfigHelper(NVContext context, int communityId) {
        prefs = context.getContext().getSharedPreferences("community_config", Context.MODE_PRIVATE);
        key = String.valueOf(communityId);
        ApiService api = context.getService("api");
        api.exec(ApiRequest.builder().path("/community/" + communityId + "/config").build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) {
                        prefs.edit().putString(key, resp.path("configuration").toString()).apply();
                        if (onFetched != null) onFetched.run();
                    }
                });
    }

    private boolean setting(String name) {
        return JacksonUtils.nodeBoolean(JacksonUtils.readAs(prefs.getString(key, null), JsonNode.class), name);
    }

    public boolean isAvatarEnabled() {
        return setting("avatarEnabled");
    }

    public boolean isAvatarChatEnable() {
        return setting("avatarChatEnabled");
    }
}
