/*
 * Binds a channel name to a BinaryMessenger so callers can set a handler or call Dart without
 * passing the name every time.
 */
package unnamed;

/** A method channel of the given name on the engine's messenger. */
public final class NamedChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public NamedChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A RuntimeException thrown by the handler is answered as an error, as Flutter's channels do. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        // The handler is wrapped, so any RuntimeException it throws reaches Dart as an error
        // result instead of escaping into the messenger.
        messenger.setMethodCallHandler(name, (method, arguments, result) -> {
            try {
                handler.onMethodCall(method, arguments, result);
            } catch (RuntimeException e) {
                // The code is always "error", the message is the exception's message (which can be
                // null), and there are no details.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        messenger.invokeMethod(name, method, arguments, callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(String method, Object arguments, ResultCallback result);
    }
}
