// Stand-in for AndroidVideoCache's HttpProxyCacheServer (what Global.getProxy() returns): no caching proxy runs, so the player streams the URL itself.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
