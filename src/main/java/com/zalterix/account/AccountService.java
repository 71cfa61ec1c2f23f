/*
 * Keeps the signed-in account's uid and profile in the private "account" preferences, so they
 * outlast restarts. The read methods only read that store, and login is the one method that writes
 * it. login asks the sign-in for a uid, starting from the uid that the app preferences name. It
 * then fetches that user's profile through the "api" service and stores the uid and profile
 * together. getPrefs opens a second preferences file named after the stored uid, so what it
 * returns depends on whether login has stored one.
 */
package com.zalterix.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVContext;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.Callback;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

import stubs.SignInStandIn;

/**
 * The signed-in account: its user id and profile, kept across starts, and preferences of its own.
 */
public class AccountService {
    /**
     * The setting that names the account the sign-in signs in.
     */
    public static final String KEY_SIGN_IN_UID = "signInUid";

    private final NVContext context;
    private final SharedPreferences store;

    public AccountService(NVContext context) {
        this.context = context;
        // Every AccountService opens the same "account" file, so instances from different contexts
        // see the same uid and profile.
        store = context.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public boolean hasAccount() {
        // True only after a login has committed a uid; the profile is written in that same commit.
        return getUserId() != null;
    }

    public String getUserId() {
        return store.getString("uid", null);
    }

    public User getUserProfile() {
        // The profile is kept as the JSON text of the server's "userProfile" node and parsed again
        // on each call, so callers get a new object each time.
        return JacksonUtils.readAs(store.getString("profile", null), User.class);
    }

    /**
     * Preferences of the signed-in account alone.
     */
    public SharedPreferences getPrefs() {
        // Java string concatenation turns a null uid into "null", so before any login this opens
        // the file "account_null" rather than one tied to a user.
        return context.getContext().getSharedPreferences("account_" + getUserId(), Context.MODE_PRIVATE);
    }

    /**
     * Signs in the account that the settings name, then loads its profile; answers true once both
     * are done.
     */
    public void login(final Callback<Boolean> callback) {
        // "prefs" is the app's default shared preferences, as created by NVApplication.
        SharedPreferences settings = context.getService("prefs");
        SignInStandIn.signIn(settings.getString(KEY_SIGN_IN_UID, null), new Callback<String>() {
            @Override
            public void call(final String uid) {
                // A null uid means the sign-in produced no account; the store keeps its old
                // values.
                if (uid == null) {
                    callback.call(false);
                    return;
                }
                ApiService api = context.getService("api");
                api.exec(ApiRequest.builder().path("/user-profile/" + uid).build(),
                        new ApiResponseListener<JsonNode>(JsonNode.class) {
                            @Override
                            public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                                // commit() writes synchronously before the callback runs, so a
                                // caller reading getUserId inside the callback already sees the
                                // new uid.
                                store.edit().putString("uid", uid)
                                        .putString("profile", resp.get("userProfile").toString()).commit();
                                callback.call(true);
                            }

                            @Override
                            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers,
                                               String message, ApiResponse resp, Throwable t) {
                                // On failure nothing is written, so a previously stored account
                                // stays signed in.
                                callback.call(false);
                            }
                        });
            }
        });
    }
}
