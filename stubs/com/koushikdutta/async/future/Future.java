// Stand-in for AndroidAsync's Future (com.koushikdutta.async.future.Future): runs the request on a background thread once a callback is set and hands the result to it on the main looper.
package com.koushikdutta.async.future;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Future<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ion");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Callable<T> request;

    public Future(Callable<T> request) {
        this.request = request;
    }

    /**
     * The request starts only here, and runs again on each call. In AndroidAsync's future the
     * request is already running, and the callback only receives its result.
     */
    public void setCallback(final FutureCallback<T> callback) {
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
