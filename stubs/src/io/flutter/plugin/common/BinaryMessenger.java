// Stand-in for the Flutter engine's BinaryMessenger (the engine is not available here).
// Messages are passed as plain Java objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers (or, with null, clears) the platform side's handler of a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
