/*
 * Sets or clears the window's keep-screen-on flag depending on whether a call is connected.
 */
package unnamed;

import android.view.WindowManager;

import in.taldavio.app.MainActivity;

/** Keeps the screen on while a call is connected. */
public final class UiStateRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean connected;

    public UiStateRunnable(MainActivity activity, boolean connected) {
        this.activity = activity;
        this.connected = connected;
    }

    @Override
    public void run() {
        // The window's flags may only be changed on the UI thread, which is why this is a Runnable
        // to post.
        if (connected) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
