/*
 * Android service that binds through a binder wrapping itself. Once prepared, it holds a session
 * and runs in the foreground on Android O and later.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SystemCaptureService extends Service {
    public static final int SERVICE_ID = 0x1000;

    private int instanceCount = 0;

    /**
     * The session this service is attached to.
     */
    private Session session;

    public SystemCaptureService() { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the system kills the service, it is not recreated unless new start
        // requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    synchronized void prepare(Session session, Notification notification) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(SERVICE_ID, notification);
        }
        this.session = session;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SystemCaptureBinder(this);
    }

    Context getContext() {
        return super.getApplicationContext();
    }
}
