/*
 * Tests the opening channel's hand-over from the system splash to Dart. payload calls are held
 * until the splash exits or a timeout fires, whichever comes first, and all of them get the same
 * icon map. hide marks the overlay dismissed and removes the splash view after a short delay. The
 * splash helper attaches a SplashScreenView to the activity's window, so ExitAnimationListener
 * receives a view like the one the system passes.
 */
package in.taldavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.window.SplashScreenView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ExitAnimationListener;

@RunWith(RobolectricTestRunner.class)
public class OpeningTest {
    /** The splash view as the system hands it over: on the activity's window. */
    private static SplashScreenView splash(MainActivity activity) {
        // The icon size and centre drawable give the icon view a width, which the payload reports
        // as "size".
        SplashScreenView view = new SplashScreenView.Builder(activity).setIconSize(96)
                .setCenterViewDrawable(new ColorDrawable(0xff2196f3)).build();
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
        view.attachHostWindow(activity.getWindow());
        return view;
    }

    @Test
    public void payloadWaitsForTheSplashHandOverAndHideRemovesTheSplash() {
        MainActivity activity = Dart.launch();
        Dart first = Dart.call(activity, "opening", "payload", null);
        Dart second = Dart.call(activity, "opening", "payload", null);
        // Neither held call may be answered before the splash hand-over.
        assertEquals(0, first.answers + second.answers);

        SplashScreenView view = splash(activity);
        new ExitAnimationListener(activity).onSplashScreenExit(view);
        Map icon = (Map) first.value;
        assertEquals(view.getIconView().getWidth(), icon.get("size"));
        assertTrue(icon.containsKey("left") && icon.containsKey("top"));
        // Every held call and every later payload call gets the very same map instance.
        assertSame(icon, second.value);
        assertSame(icon, Dart.call(activity, "opening", "payload", null).value);

        assertEquals("success", Dart.call(activity, "opening", "hide", null).answer);
        assertTrue(activity.overlayDismissed);
        // The splash view is removed only after a delay; 200 ms of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(view.getParent());
    }

    @Test
    public void theTimeoutAndTheListenerFinishStartupOnceWhicheverComesFirst() {
        MainActivity activity = Dart.launch();
        Dart waiting = Dart.call(activity, "opening", "payload", null);
        // With no splash exit, 3000 ms of looper time lets the timeout answer the held call once,
        // with null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, waiting.answers);
        assertNull(waiting.value);
        Dart.call(activity, "opening", "hide", null);
        SplashScreenView view = splash(activity);
        new ExitAnimationListener(activity).onSplashScreenExit(view);
        // Startup already finished by the timeout, so a late splash exit stores no payload and
        // sends no second answer. Its view is still removed.
        assertNull(activity.initialPayload);
        assertEquals(1, waiting.answers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(view.getParent());

        MainActivity other = Dart.launch();
        Dart early = Dart.call(other, "opening", "payload", null);
        // Here the splash exits first and answers the call with the icon map, so the later timeout
        // must not answer it again.
        new ExitAnimationListener(other).onSplashScreenExit(splash(other));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, early.answers);
        assertTrue(early.value instanceof Map);
    }
}
