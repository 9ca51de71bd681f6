// Stand-in for Play services' GoogleApiClient: Play services are missing, so connecting fails with SERVICE_MISSING, posted to the main looper.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connection always fails here: connect posts SERVICE_MISSING to the listener given to
 * enableAutoManage, isConnected is always false, and the Builder ignores its APIs; unlike the
 * library, auto-manage never connects by itself.
 */
public class GoogleApiClient {
    private final OnConnectionFailedListener failedListener;

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void connect() {
        Log.d("GoogleApiClient", "Google Play services missing");
        if (failedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }
    }

    public boolean isConnected() {
        return false;
    }

    public void stopAutoManage(Activity activity) {
    }

    public void disconnect() {
    }

    public static final class Builder {
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(failedListener);
        }
    }
}
