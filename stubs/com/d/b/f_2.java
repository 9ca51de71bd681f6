// Stand-in for Ion (com.koushikdutta.ion.Ion, obfuscated as f_2): HTTP requests through HttpURLConnection, results delivered on the main looper.
package com.d.b;

import android.content.Context;

import com.d.b.b.a_2;

public class f_2 {
    private f_2() {
    }

    /** with. */
    public static f_2 a(Context context) {
        return new f_2();
    }

    /** load. */
    public a_2.a_3.a_4 b(String url) {
        return new a_2.a_3.a_4(url);
    }
}
