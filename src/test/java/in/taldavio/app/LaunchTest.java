/*
 * Checks what MainActivity sets up at launch: the five channel handlers, the high-importance
 * "messages" notification channel, the audio switch with session management turned off, and the
 * chosen display mode. Extra display modes are registered before launch, so the activity has to
 * choose among them. The Dart end's handlers and received messages are printed before the
 * assertions, to help when one fails.
 */
package in.taldavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.view.Display;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void startOpensEveryChannelAndPicksTheFastestModeOfTheSameSize() {
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Three modes are offered: the current one, a mode of the same size at 120 Hz (id + 1) and
        // a double-size mode at 144 Hz (id + 2). The expected pick is id + 1, because the faster
        // 144 Hz mode has a different size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
                new Display.Mode(current.getModeId() + 1, width, height, 120f),
                new Display.Mode(current.getModeId() + 2, width * 2, height * 2, 144f));

        MainActivity activity = Dart.launch();

        FlutterEngine.DartEnd dart = Dart.end(activity);
        StringBuilder received = new StringBuilder();
        for (Object[] message : dart.sent) {
            received.append(' ').append(Arrays.toString(message));
        }
        System.out.println("Dart end at start: handlers on " + new TreeSet<>(dart.handlers.keySet())
                + "; messages from the app:" + (received.length() == 0 ? " none" : received));
        assertEquals(new HashSet<>(Arrays.asList("taldavio/audio", "taldavio/share", "taldavio/opening",
                "taldavio/update", "taldavio/notifications")), dart.handlers.keySet());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("messages").getImportance());
        assertNotNull(AudioSwitchManager.instance);
        // The stub's flag starts as true, so false proves that launch turned session management
        // off.
        assertFalse(AudioSwitchManager.audioSessionManagementEnabled);
        assertEquals(current.getModeId() + 1, activity.getWindow().getAttributes().preferredDisplayModeId);
        // Each handler must answer a method it does not know with notImplemented, not with an
        // error or silence.
        for (String channel : new String[]{"audio", "share", "opening", "update", "notifications"}) {
            assertEquals("notImplemented", Dart.call(activity, channel, "unknown", null).answer);
        }
    }
}
