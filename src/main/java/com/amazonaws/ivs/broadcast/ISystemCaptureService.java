package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;

/**
 * What a session needs of the bound system capture service.
 */
interface ISystemCaptureService {
    void prepare(Session session, Notification notification);

    Context getContext();
}
