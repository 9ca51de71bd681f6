// Stand-in for AndroidAsync's Future (com.koushikdutta.async.future.Future; the code never names it): runs the request on a background thread once a callback is set and hands the result to it on the main looper.
package com.d.a.b;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class g<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ion");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Callable<T> request;

    public g(Callable<T> request) {
        this.request = request;
    }

    /** setCallback. */
    public void a(final f<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = request.call();
                } catch (Exception e) {
                    error = e;
                }
                final T r = result;
                final Exception ex = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(ex, r);
                    }
                });
            }
        });
    }
}
