// Stand-in for Flutter's MethodChannel. A reply is sent back through the messenger as a list:
// ["success", value], ["error", code, message, details] or ["notImplemented"].
package io.flutter.plugin.common;

import java.util.Arrays;

/**
 * Unlike Flutter's class, it has no invokeMethod and takes no codec argument.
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
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            // The message is cast to MethodCall, whereas Flutter's class decodes a ByteBuffer with
            // its MethodCodec.
            MethodCall call = (MethodCall) message;
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(Arrays.asList("success", result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Arrays.asList("error", errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(Arrays.asList("notImplemented"));
                    }
                });
            } catch (RuntimeException e) {
                // As the engine does: an uncaught exception becomes an "error" reply.
                reply.reply(Arrays.asList("error", "error", e.getMessage(), e.toString()));
            }
        });
    }
}
