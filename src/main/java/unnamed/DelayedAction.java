/*
 * Runnable that removes the splash screen view once it has faded; the view it holds must be a
 * SplashScreenView or the cast throws.
 */
package unnamed;

import android.view.View;
import android.window.SplashScreenView;

/** Removes the faded splash view. */
public final class DelayedAction implements Runnable {
    private final View view;

    public DelayedAction(View view, int action) {
        this.view = view;
    }

    @Override
    public void run() {
        ((SplashScreenView) view).remove();
    }
}
