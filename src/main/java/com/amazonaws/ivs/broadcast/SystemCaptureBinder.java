package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;
import android.os.Binder;

/**
 * The binder SystemCaptureService hands to a bound session; calls go straight to the service.
 */
class SystemCaptureBinder extends Binder implements ISystemCaptureService {
    /**
     * Held strongly, so the service stays reachable as long as a bound session keeps this binder.
     */
    private final SystemCaptureService service;

    SystemCaptureBinder(SystemCaptureService service) {
        this.service = service;
    }

    @Override
    public void prepare(Session session, Notification notification) {
        service.prepare(session, notification);
    }

    @Override
    public Context getContext() {
        return service.getContext();
    }
}
