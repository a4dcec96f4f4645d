package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Flutter engine's messenger interface (the engine is not available here): sends
 * encoded messages on named channels to the other side and takes the handler for incoming ones.
 */
public interface BinaryMessenger {
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
