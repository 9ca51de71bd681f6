// Stand-in for Ion (com.koushikdutta.ion.Ion): HTTP requests through HttpURLConnection, results delivered on the main looper.
package com.koushikdutta.ion;

import android.content.Context;

import com.koushikdutta.ion.builder.Builders;

public class Ion {
    private Ion() {
    }

    public static Ion with(Context context) {
        return new Ion();
    }

    public Builders.Any.B load(String url) {
        return new Builders.Any.B(url);
    }
}
