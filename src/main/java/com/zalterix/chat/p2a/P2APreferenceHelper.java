package com.zalterix.chat.p2a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The P2A avatar preferences ("p2a"). Its holders keep it for their package; nothing reads or
 * writes through it yet.
 */
public class P2APreferenceHelper {
    final SharedPreferences prefs;

    public P2APreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("p2a", Context.MODE_PRIVATE);
    }
}
