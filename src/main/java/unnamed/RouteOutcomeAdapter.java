/*
 * Handles the outcome of a Telecom route request. On failure it sends the current route to Dart so
 * that Dart's view goes back to what stands.
 */
package unnamed;

import com.hiennv.flutter_callkit_incoming.CallkitConnection;

import in.taldavio.app.MainActivity;

/** After a failed route request, sends the route that stands; a success is followed by the endpoint change. */
public final class RouteOutcomeAdapter implements CallkitConnection.RouteOutcome {
    private final MainActivity activity;

    public RouteOutcomeAdapter(MainActivity activity, int action) {
        this.activity = activity;
    }

    @Override
    public void onOutcome(boolean success) {
        // A success sends nothing here, because the endpoint change that follows is reported by
        // AudioListenerAdapter.
        if (!success) {
            activity.audioChannel.invokeMethod("routeChanged", activity.getCurrentAudioRoute(), null);
        }
    }
}
