/*
 * Handles the splash screen exit by keeping the view for a later fade and passing the icon's
 * position and size on screen to finishStartup, which answers the queued payload calls.
 */
package unnamed;

import android.view.View;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import in.taldavio.app.MainActivity;

import java.util.HashMap;

/** Hands the splash screen over: the icon's place goes to the waiting payload calls. */
public final class ExitAnimationListener implements SplashScreen.OnExitAnimationListener {
    private final MainActivity activity;

    public ExitAnimationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSplashScreenExit(SplashScreenView view) {
        // The view is stored before finishStartup so that a later hideOverlay can find and fade
        // it.
        activity.fadingView = view;
        HashMap payload = new HashMap();
        View icon = view.getIconView();
        if (icon != null) {
            int[] location = new int[2];
            icon.getLocationOnScreen(location);
            payload.put("left", location[0]);
            payload.put("top", location[1]);
            // Left and top come from getLocationOnScreen as x and y. Only the width is sent, as
            // size. Without an icon view the payload is an empty map rather than null.
            payload.put("size", icon.getWidth());
        }
        activity.finishStartup(payload);
        // If Dart asked to hide the overlay before the splash exited, that request is carried out
        // now.
        if (activity.overlayDismissed) {
            activity.hideOverlay();
        }
    }
}
