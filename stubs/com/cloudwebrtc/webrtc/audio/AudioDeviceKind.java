/*
 * Stand-in for flutter_webrtc's kinds of audio device (a pub package, not served by any registry
 * reached here), in the order the audio switch prefers them.
 */
package com.cloudwebrtc.webrtc.audio;

import android.media.AudioDeviceInfo;

public enum AudioDeviceKind {
    BLUETOOTH("bluetooth"),
    WIRED_HEADSET("wired-headset"),
    EARPIECE("earpiece"),
    SPEAKER("speaker");

    public final String typeName;

    AudioDeviceKind(String typeName) {
        this.typeName = typeName;
    }

    public static AudioDeviceKind fromAudioDevice(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return BLUETOOTH;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return WIRED_HEADSET;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return EARPIECE;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return SPEAKER;
            default:
                return null;
        }
    }
}
