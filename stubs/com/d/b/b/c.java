// Stand-in for Ion's FutureBuilder (com.koushikdutta.ion.future.FutureBuilder, obfuscated as c): the reply as JSON.
package com.d.b.b;

import com.d.a.b.g;
import com.google.gson.JsonObject;

public interface c {
    /** asJsonObject. */
    g<JsonObject> a();
}
