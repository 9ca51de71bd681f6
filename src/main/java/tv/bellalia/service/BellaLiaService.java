/*
 * Background IntentService whose only work is logging one info line for each intent it handles.
 */
package tv.bellalia.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class BellaLiaService extends IntentService {


    public BellaLiaService() {
        super("BellaLiaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
       Log.i("BellaLiaService", "Notification Service running");
    }
}
