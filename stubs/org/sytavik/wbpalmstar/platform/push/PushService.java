/*
 * Stand-in for the hybrid engine's push service: uexEMM starts it after the start report with
 * "type" 1 (push on) or 0 (push off). The stand-in only logs the state it was given.
 */
package org.sytavik.wbpalmstar.platform.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PushService", "push " + (intent.getIntExtra("type", 0) == 1 ? "on" : "off"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
