/*
 * Stand-in for flutter_callkit_incoming's Telecom connection (a pub package, not served by any
 * registry reached here). Its companion keeps what the app gives it in public fields, so whoever
 * plays Telecom's part can set the current connection and call the listeners.
 */
package com.hiennv.flutter_callkit_incoming;

import android.telecom.CallEndpoint;

public class CallkitConnection {
    public static final Companion Companion = new Companion();

    public interface AudioListener {
        void onEndpointChanged(CallEndpoint endpoint);
    }

    public interface RouteOutcome {
        void onOutcome(boolean success);
    }

    public static final class Companion {
        public AudioListener audioListener;
        public RouteOutcome routeOutcome;
        /** The connection of the call that Telecom runs, or null. */
        public CallkitConnection current;

        public void setAudioListener(AudioListener listener) {
            audioListener = listener;
        }

        public void setRouteOutcome(RouteOutcome outcome) {
            routeOutcome = outcome;
        }

        public CallkitConnection current() {
            return current;
        }
    }
}
