// Stand-in for Flutter's EventChannel. Dart sends "listen"/"cancel" calls on the channel; events go
// back through the messenger as ["event", value], ["error", code, message, details] or ["endOfStream"].
package io.flutter.plugin.common;

import java.util.Arrays;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // A second listen does not cancel the first, and sinks keep sending after cancel,
                // unlike Flutter's EventChannel.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, Arrays.asList("event", event), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, Arrays.asList("error", errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        // Flutter signals end of stream with a null message instead.
                        messenger.send(name, Arrays.asList("endOfStream"), null);
                    }
                });
                reply.reply(Arrays.asList("success", null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.reply(Arrays.asList("success", null));
            } else {
                // Flutter replies null to any other method.
                reply.reply(Arrays.asList("notImplemented"));
            }
        });
    }
}
