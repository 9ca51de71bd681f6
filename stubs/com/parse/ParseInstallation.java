// Stand-in for Parse's ParseInstallation: fields kept in memory; saving only logs them.
package com.parse;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ParseInstallation {
    private static ParseInstallation current;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public synchronized void put(String key, Object value) {
        // Null keys and values are accepted here, whereas Parse's put rejects them.
        values.put(key, value);
    }

    public synchronized void saveInBackground() {
        Log.d("ParseInstallation", "save " + values);
    }
}
