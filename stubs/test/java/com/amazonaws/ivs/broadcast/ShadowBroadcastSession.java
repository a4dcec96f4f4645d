package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native half of {@link BroadcastSession} (see {@link StandInCore}): the session's
 * state machine. Start checks the ingest URL and stream key and moves through CONNECTING to
 * CONNECTED; no connection is made. Listener calls arrive on the main thread.
 */
@Implements(BroadcastSession.class)
@DoNotInstrument
public class ShadowBroadcastSession extends ShadowSession {
    @RealObject
    private BroadcastSession realSession;

    @Implementation
    protected static String getVersion() {
        // A fixed string, whereas the Amazon IVS SDK's getVersion gives its release version
        // number.
        return "stand-in";
    }

    @Implementation
    protected long instantiate(Context context, String packageName, BroadcastConfiguration configuration, String logLevel) {
        return StandInCore.createSession(realSession, configuration);
    }

    @Implementation
    protected void startImpl(long handle, String rtmpUrl, String streamKey) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        if (session == null) {
            return;
        }
        if (session.state == BroadcastSession.State.CONNECTING || session.state == BroadcastSession.State.CONNECTED) {
            error(session, ErrorType.ERROR_INVALID_STATE, "Broadcast already started");
        } else if (!isIngestUrl(rtmpUrl)) {
            error(session, ErrorType.ERROR_INVALID_PARAMETER, "Invalid ingest URL: " + rtmpUrl);
            changeState(session, BroadcastSession.State.ERROR);
        } else if (streamKey == null || streamKey.isEmpty()) {
            error(session, ErrorType.ERROR_AUTHORIZATION, "Empty stream key");
            changeState(session, BroadcastSession.State.ERROR);
        } else {
            changeState(session, BroadcastSession.State.CONNECTING);
            changeState(session, BroadcastSession.State.CONNECTED);
        }
    }

    @Implementation
    protected void stopImpl(long handle) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        if (session != null && (session.state == BroadcastSession.State.CONNECTING
                || session.state == BroadcastSession.State.CONNECTED)) {
            changeState(session, BroadcastSession.State.DISCONNECTED);
        }
    }

    @Implementation
    protected boolean sendTimedMetadata(long handle, String message) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        return session != null && session.state == BroadcastSession.State.CONNECTED && !message.isEmpty();
    }

    @Implementation
    protected BroadcastSessionTest recommendedVideoSettingsImpl(long handle, String rtmpUrl, String streamKey, double availableUploadBandwidth) {
        StandInCore.CoreSession session = StandInCore.session(handle);
        return session == null ? null : ShadowBroadcastSessionTest.start(session, rtmpUrl, streamKey, availableUploadBandwidth);
    }

    @Implementation
    protected void releaseImpl(long handle) {
        StandInCore.releaseSession(handle);
    }

    static boolean isIngestUrl(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        return uri != null && ("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme()))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    private static void changeState(StandInCore.CoreSession session, BroadcastSession.State state) {
        session.state = state;
        StandInCore.post(() -> {
            Session.SessionListener listener = session.owner.listener;
            if (listener instanceof BroadcastSession.Listener) {
                ((BroadcastSession.Listener) listener).onStateChanged(state);
            }
        }, 0);
    }

    private static void error(StandInCore.CoreSession session, ErrorType type, String message) {
        BroadcastException exception = new BroadcastException("BroadcastSession", type.getErrorCode(), 0, message, false);
        StandInCore.post(() -> {
            Session.SessionListener listener = session.owner.listener;
            if (listener != null) {
                listener.onError(exception);
            }
        }, 0);
    }
}
