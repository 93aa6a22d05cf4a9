/*
 * Stand-in for Flutter's engine (not served by any registry reached here; no Dart VM runs here).
 * It holds only what MainActivity uses: the plugin binding whose messenger is the Dart end of the
 * method channels, which keeps the app's handlers and records what the app sends to Dart.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BinaryMessenger;
import unnamed.NamedChannel;
import unnamed.PluginBinding;
import unnamed.ResultCallback;

public class FlutterEngine {
    public final PluginBinding pluginBinding = new PluginBinding(new DartEnd());

    /**
     * The context is ignored in this stub, whereas Flutter's own constructor uses it to load and
     * attach the native engine.
     */
    public FlutterEngine(Context context) {
    }

    /** The Dart end of the channels. */
    public static class DartEnd implements BinaryMessenger {
        public final Map<String, NamedChannel.MethodCallHandler> handlers = new HashMap<>();
        /** Each invokeMethod of the app, as {channel, method, arguments}. */
        public final List<Object[]> sent = new ArrayList<>();

        @Override
        public void setMethodCallHandler(String channel, NamedChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        @Override
        public void invokeMethod(String channel, String method, Object arguments, ResultCallback callback) {
            sent.add(new Object[]{channel, method, arguments});
        }

        /** Calls a channel method as Dart would; a channel with no handler is not implemented. */
        public void call(String channel, String method, Object arguments, ResultCallback result) {
            NamedChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(method, arguments, result);
            }
        }
    }
}
