// Stand-in for AndroidAsync's FutureCallback (com.koushikdutta.async.future.FutureCallback, obfuscated as f).
package com.d.a.b;

public interface f<T> {
    void onCompleted(Exception e, T result);
}
