/*
 * Listens for changes of the system's communication device and sends the route that now stands to
 * Dart as routeChanged.
 */
package unnamed;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import in.taldavio.app.MainActivity;

/** Sends the route when the system changes the communication device. */
public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    private final MainActivity activity;

    public CommunicationDeviceListener(MainActivity activity, int action) {
        this.activity = activity;
    }

    @Override
    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        // The device passed in is not used; the route is read again through getCurrentAudioRoute
        // so the map has the same form as the route call's answer.
        activity.audioChannel.invokeMethod("routeChanged", activity.getCurrentAudioRoute(), null);
    }
}
