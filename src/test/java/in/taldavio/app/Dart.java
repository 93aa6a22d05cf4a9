/*
 * Plays the Dart side in Robolectric tests. launch builds and sets up MainActivity, end reaches
 * the recording messenger of its engine, call invokes a channel handler with a fresh Dart as the
 * result callback, and lastSent searches what the app sent back. Each Dart instance records the
 * last reply kind, its value and how many replies arrived, so a test can see a deferred reply that
 * has not come yet or one that came twice.
 */
package in.taldavio.app;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;

import org.robolectric.Robolectric;

import unnamed.ResultCallback;

/** The Dart side of the tests: calls the app's channels and reads what the app sent. */
final class Dart implements ResultCallback {
    String answer;
    Object value;
    /**
     * Counts every reply, so a test can prove that a held call has no answer yet or got exactly
     * one.
     */
    int answers;

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The cast holds because the stub engine's binding always wraps a DartEnd.
     */
    static FlutterEngine.DartEnd end(MainActivity activity) {
        return (FlutterEngine.DartEnd) activity.flutterEngine.pluginBinding.binaryMessenger;
    }

    static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart reply = new Dart();
        // The channel name gets its prefix here, so tests pass "audio" and the handler registered
        // under "taldavio/audio" answers. A name with no handler gets notImplemented.
        end(activity).call("taldavio/" + channel, method, arguments, reply);
        return reply;
    }

    /** The arguments of the last message the app sent with this method, or null. */
    static Object lastSent(MainActivity activity, String method) {
        List<Object[]> sent = end(activity).sent;
        // Scans from the end so the newest match wins. Index 1 is the method and index 2 the
        // arguments, in the {channel, method, arguments} layout that DartEnd records.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i)[1].equals(method)) {
                return sent.get(i)[2];
            }
        }
        return null;
    }

    @Override
    public void success(Object result) {
        answer = "success";
        value = result;
        answers++;
    }

    @Override
    public void error(String code, String message, Object details) {
        answer = "error";
        // Only the error code is kept as the value; the message and details are dropped.
        value = code;
        answers++;
    }

    @Override
    public void notImplemented() {
        answer = "notImplemented";
        answers++;
    }
}
