/*
 * Loads the message sound into a one-stream SoundPool that uses notification attributes, and plays
 * it on request.
 */
package unnamed;

import android.content.Context;
import android.media.SoundPool;

import in.taldavio.app.R;

/** The message sound, loaded once. */
public final class SoundPoolHolder {
    public final SoundPool pool;
    private final int soundId;

    public SoundPoolHolder(Context context) {
        pool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(AudioApi.prepareNotifications()).build();
        // load works asynchronously, so a play that comes before the load has finished can stay
        // silent.
        soundId = pool.load(context, R.raw.message, 1);
    }

    public void play() {
        // Plays at full left and right volume, priority 1, no loop and normal rate.
        pool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
