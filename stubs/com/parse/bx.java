// Stand-in for Parse's ParseInstallation (obfuscated as bx): fields kept in memory; saving only logs them.
package com.parse;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class bx {
    private static bx current;

    private final Map<String, Object> values = new HashMap<String, Object>();

    /** getCurrentInstallation */
    public static synchronized bx c() {
        if (current == null) {
            current = new bx();
        }
        return current;
    }

    /** put */
    public synchronized void b(String key, Object value) {
        values.put(key, value);
    }

    /** saveInBackground */
    public synchronized void y() {
        Log.d("ParseInstallation", "save " + values);
    }
}
