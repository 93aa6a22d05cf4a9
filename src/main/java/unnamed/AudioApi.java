/*
 * Static audio helpers: one gives back a focus request to the AudioManager, the other builds the
 * attributes used for notification sounds.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioApi {
    public static void releaseFocus(AudioManager audioManager, AudioFocusRequest request) {
        // Give it the same request object that gained focus, because the system matches the
        // release against that request.
        audioManager.abandonAudioFocusRequest(request);
    }

    /** The attributes of notification sounds. */
    public static AudioAttributes prepareNotifications() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
