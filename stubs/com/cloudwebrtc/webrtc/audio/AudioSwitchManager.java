/*
 * Stand-in for flutter_webrtc's audio switch (a pub package, not served by any registry reached
 * here). It keeps the session-management flag and tells which available output the switch would
 * route to: the first in bluetooth, wired-headset, earpiece, speaker order.
 */
package com.cloudwebrtc.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioSwitchManager {
    public static AudioSwitchManager instance;
    public static boolean audioSessionManagementEnabled = true;

    private final AudioManager audioManager;

    public AudioSwitchManager(Context context) {
        audioManager = context.getSystemService(AudioManager.class);
    }

    public static void setAudioSessionManagementEnabled(boolean enabled) {
        audioSessionManagementEnabled = enabled;
    }

    public AudioDeviceInfo selectedAudioDevice() {
        AudioDeviceInfo selected = null;
        AudioDeviceKind selectedKind = null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            AudioDeviceKind kind = AudioDeviceKind.fromAudioDevice(device);
            if (kind != null && (selectedKind == null || kind.ordinal() < selectedKind.ordinal())) {
                selected = device;
                selectedKind = kind;
            }
        }
        return selected;
    }
}
