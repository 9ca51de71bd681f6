// Stand-in for Ion's FutureBuilder (com.koushikdutta.ion.builder.FutureBuilder): the reply as JSON.
package com.koushikdutta.ion.builder;

import com.koushikdutta.async.future.Future;
import com.google.gson.JsonObject;

public interface FutureBuilder {
    Future<JsonObject> asJsonObject();
}
