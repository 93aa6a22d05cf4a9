/*
 * Listens for audio devices being added or removed and pushes the whole current device list to
 * Dart on the audio channel each time.
 */
package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import in.taldavio.app.MainActivity;

/** Sends the device rows again whenever devices come or go. */
public final class AudioDeviceListener extends AudioDeviceCallback {
    private final MainActivity activity;

    public AudioDeviceListener(MainActivity activity, int action) {
        this.activity = activity;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        sendDevices();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        sendDevices();
    }

    /**
     * Both callbacks ignore which devices changed and resend the full list, with wearable flags
     * added, so Dart always replaces its list rather than patching it.
     */
    private void sendDevices() {
        activity.audioChannel.invokeMethod("devicesChanged", activity.addWearableFlags(activity.listAudioDevices()), null);
    }
}
