package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Flutter engine's method codec (the engine is not available here), over
 * {@link StandardMessageCodec}: a call is the list [method, arguments], a success envelope the list
 * [result] and an error envelope the list [code, message, details].
 */
public final class StandardMethodCodec {
    /**
     * Flutter's codec writes a call as two values and marks envelopes with a leading 0 or 1 byte;
     * this one writes lists.
     */
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /** A reply that carried an error envelope. */
    public static final class EnvelopeError extends RuntimeException {
        public final String code;
        public final Object details;

        EnvelopeError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        List<?> call = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(message);
        if (call == null || call.size() != 2 || !(call.get(0) instanceof String)) {
            throw new IllegalArgumentException("Method call corrupted");
        }
        return new MethodCall((String) call.get(0), call.get(1));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(code, message, details));
    }

    /** The result of a success envelope; an error envelope throws {@link EnvelopeError}. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        List<?> list = (List<?>) StandardMessageCodec.INSTANCE.decodeMessage(envelope);
        if (list != null && list.size() == 1) {
            return list.get(0);
        }
        if (list != null && list.size() == 3 && list.get(0) instanceof String) {
            throw new EnvelopeError((String) list.get(0), (String) list.get(1), list.get(2));
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
