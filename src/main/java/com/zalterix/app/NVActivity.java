/*
 * Base class for the app's activities. getService forwards to the application's registry, so every
 * screen shares one instance of each service. The param getters read the current intent's extras
 * each time they are called, and a missing extra yields null, 0 or false. An activity that
 * implements NotificationListener is added to the application's bus in onCreate and removed in
 * onDestroy. ensureLogin runs the account service's login and hands the result to onLoginResult.
 */
package com.zalterix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.zalterix.account.AccountService;
import com.zalterix.notification.NotificationListener;
import com.zalterix.util.Callback;

/**
 * Base activity: services by name, intent params (read from the intent on every call), sign-in and
 * local broadcasts.
 */
public class NVActivity extends AppCompatActivity implements NVContext {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the removal in onDestroy, so the application's list does not
        // keep a destroyed activity.
        if (this instanceof NotificationListener) {
            ((NVApplication) getApplication()).addNotificationListener((NotificationListener) this);
        }
    }

    @Override
    protected void onDestroy() {
        if (this instanceof NotificationListener) {
            ((NVApplication) getApplication()).removeNotificationListener((NotificationListener) this);
        }
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public <T> T getService(String name) {
        // The application must implement NVContext, which NVApplication does; otherwise this cast
        // throws.
        return ((NVContext) getApplication()).getService(name);
    }

    public String getStringParam(String key) {
        return getIntent().getStringExtra(key);
    }

    public int getIntParam(String key) {
        // A missing extra returns 0, which is indistinguishable from a stored 0.
        return getIntent().getIntExtra(key, 0);
    }

    public boolean getBooleanParam(String key) {
        return getIntent().getBooleanExtra(key, false);
    }

    /**
     * Signs in through the account service; onLoginResult gets the same intent back.
     */
    public void ensureLogin(final Intent intent) {
        AccountService account = getService("account");
        account.login(new Callback<Boolean>() {
            @Override
            public void call(Boolean success) {
                // The login answer can arrive after the activity has been destroyed; in that case
                // the result is dropped instead of being delivered to a dead screen.
                if (!isDestroyed()) onLoginResult(success, intent);
            }
        });
    }

    /**
     * Does nothing by default; subclasses override it to act on the result and the intent they
     * passed to ensureLogin.
     */
    protected void onLoginResult(boolean success, Intent intent) {
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Receivers registered here get only in-process broadcasts and must be removed with
        // unregisterLocalReceiver using the same receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
