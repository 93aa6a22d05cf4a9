/*
 * Engine side of the method channels: one handler per channel name, and calls out to Dart by
 * channel and method.
 */
package unnamed;

/** The engine's end of the method channels. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, NamedChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments, ResultCallback callback);
}
