package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Flutter engine's message codec interface (the engine is not available here).
 */
public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
