/*
 * Turns a Telecom call endpoint change into a route map and sends it to Dart on the audio channel
 * as routeChanged, using the same kind strings as the rest of the audio code.
 */
package unnamed;

import android.telecom.CallEndpoint;

import com.hiennv.flutter_callkit_incoming.CallkitConnection;

import in.taldavio.app.MainActivity;

import java.util.HashMap;

/** Sends the route that Telecom's call endpoint takes. */
public final class AudioListenerAdapter implements CallkitConnection.AudioListener {
    private final MainActivity activity;

    public AudioListenerAdapter(MainActivity activity, int action) {
        this.activity = activity;
    }

    @Override
    public void onEndpointChanged(CallEndpoint endpoint) {
        String kind;
        // Each endpoint type maps to one kind string, for example TYPE_SPEAKER gives "speaker".
        switch (endpoint.getEndpointType()) {
            case CallEndpoint.TYPE_EARPIECE:
                kind = "earpiece";
                break;
            case CallEndpoint.TYPE_BLUETOOTH:
                kind = "bluetooth";
                break;
            case CallEndpoint.TYPE_WIRED_HEADSET:
                kind = "wired-headset";
                break;
            case CallEndpoint.TYPE_SPEAKER:
                kind = "speaker";
                break;
            default:
                // Any other endpoint type returns here, so Dart gets no update for routes it
                // cannot name.
                return;
        }
        HashMap route = new HashMap();
        route.put("kind", kind);
        // The endpoint's name goes through the same filter as device names, so a name such as
        // "Speaker" on a speaker endpoint is left out and the map holds only the kind.
        String name = MainActivity.usableDeviceName(kind, endpoint.getEndpointName().toString());
        if (name != null) {
            route.put("name", name);
        }
        activity.audioChannel.invokeMethod("routeChanged", route, null);
    }
}
