package stubs;

import com.zalterix.util.Callback;
import com.zalterix.util.Utils;

/**
 * Stand-in for the sign-in service (not rebuilt): it signs in the account that the settings name,
 * answering its uid on the main thread, or null when no account is set.
 */
public class SignInStandIn {
    public static void signIn(final String uid, final Callback<String> callback) {
        Utils.post(new Runnable() {
            @Override
            public void run() {
                callback.call(uid == null || uid.isEmpty() ? null : uid);
            }
        });
    }
}
