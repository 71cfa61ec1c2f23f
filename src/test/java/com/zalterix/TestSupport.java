package com.zalterix;

import android.content.SharedPreferences;

import com.zalterix.account.AccountService;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.app.NVApplication;
import com.zalterix.config.ConfigService;
import com.zalterix.model.User;
import com.zalterix.util.Callback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.ApiServer;
import stubs.RtcStandIn;

/**
 * Joins a test to the app as a start does: the API server replacement and the settings that point
 * the app at it, and a signed-in account.
 */
public class TestSupport {
    public static ApiServer server;

    public static NVApplication app() {
        return (NVApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh API server, the settings pointing at it, and uid signed in (none for null).
     */
    public static NVApplication start(String uid) throws IOException {
        if (server != null) server.stop();
        server = new ApiServer();
        SharedPreferences prefs = app().getService("prefs");
        prefs.edit().putString(ConfigService.KEY_API_BASE_URL, server.url())
                .putString(AccountService.KEY_SIGN_IN_UID, uid).commit();
        if (uid != null) {
            final boolean[] done = new boolean[1];
            ((AccountService) app().getService("account")).login(new Callback<Boolean>() {
                @Override
                public void call(Boolean ok) {
                    done[0] = ok;
                }
            });
            waitFor(() -> done[0]);
        }
        return app();
    }

    /**
     * Another user starts the thread's channel of this type as its presenter, through the RTC stand-in.
     */
    public static void present(String uid, String thread, int type) {
        User user = new User();
        user.uid = uid;
        user.nickname = server.state.get("users").path(uid).path("nickname").asText(uid);
        RtcStandIn.join(user, 0, thread, type, 1, new RtcStandIn.JoinAnswer() {
            @Override
            public void onJoined(SignallingChannel channel) {
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds (answers from the server come through it).
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
