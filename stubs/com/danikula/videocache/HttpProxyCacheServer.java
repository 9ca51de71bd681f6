// Stand-in for AndroidVideoCache's HttpProxyCacheServer (the code calls getProxyUrl as a(String) on what Global.getProxy() returns; the class name is not in the code): no caching proxy runs, so the player streams the URL itself.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    /** getProxyUrl */
    public String a(String url) {
        return url;
    }
}
