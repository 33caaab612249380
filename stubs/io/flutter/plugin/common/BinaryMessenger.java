/*
 * Stand-in for Flutter's embedding (io.flutter.plugin.common, not served here): the link between
 * the Dart side and the platform side. Messages are bytes named by a channel; the host that plays
 * the engine implements it.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    /** Sends a message to the Dart side of the channel. */
    void send(String channel, ByteBuffer message);

    /** Sets the handler of the messages the Dart side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
