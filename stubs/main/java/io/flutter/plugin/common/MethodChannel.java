package io.flutter.plugin.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Flutter engine's method channel (the engine is not available here). The handler
 * gets decoded calls and answers through {@link Result}; a handler that throws answers with an error
 * envelope, and one that does not know the method answers with an empty reply. invokeMethod is the
 * calling side.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(StandardMethodCodec.INSTANCE.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                // The error reply's message is e.toString(), which starts with the exception's
                // class name, and its details hold the stack trace; Flutter's channel sends
                // e.getMessage() as the message instead.
                reply.reply(StandardMethodCodec.INSTANCE.encodeErrorEnvelope("error", e.toString(), trace.toString()));
            }
        });
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> {
                    if (reply == null) {
                        callback.notImplemented();
                        return;
                    }
                    try {
                        // Any other RuntimeException, from decoding or from the callback,
                        // propagates out of this reply handler; Flutter's channel catches and logs
                        // it.
                        callback.success(StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
                    } catch (StandardMethodCodec.EnvelopeError e) {
                        callback.error(e.code, e.getMessage(), e.details);
                    }
                });
    }
}
