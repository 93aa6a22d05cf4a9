/*
 * One Runnable for several delayed MainActivity jobs, chosen by the action number given at
 * construction: cleaning the share cache, ending startup without a payload, or starting call
 * audio. Any other action does nothing.
 */
package unnamed;

import in.taldavio.app.MainActivity;

import java.io.File;

/** 0: removes share copies older than a day; 1: ends startup without a payload; 3: starts call audio. */
public final class DelayedTask implements Runnable {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final MainActivity activity;
    private final int action;

    public DelayedTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // listFiles gives null when the "shared" folder does not exist yet, and that case
                // is skipped.
                File[] files = new File(activity.getCacheDir(), "shared").listFiles();
                if (files != null) {
                    // Example: at time T, every file last modified before T minus 86,400,000 ms is
                    // deleted, and newer files stay.
                    long oldest = System.currentTimeMillis() - DAY_MILLIS;
                    for (File file : files) {
                        if (file.lastModified() < oldest) {
                            file.delete();
                        }
                    }
                }
                break;
            case 1:
                // A null payload ends startup the same way the splash exit does, only without the
                // icon position.
                activity.finishStartup(null);
                break;
            case 3:
                activity.activateCallAudio();
                break;
            default:
        }
    }
}
