package com.zalterix;

import android.content.SharedPreferences;

import com.zalterix.account.AccountService;
import com.zalterix.app.NVApplication;
import com.zalterix.config.ConfigService;
import com.zalterix.util.Callback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubs.ApiServer;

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
