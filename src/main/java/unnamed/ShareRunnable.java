/*
 * Copies shared URIs into the cache's "shared" folder. Then, on the main thread, it stores the
 * file paths with the mime type, text, subject and shortcut as pendingLaunchData and tells Dart
 * through the share channel. Dart fetches the data with the pending call, and DelayedTask later
 * deletes copies that are older than a day.
 */
package unnamed;

import android.net.Uri;

import in.taldavio.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Copies shared content into the cache's share folder, then leaves it for the Dart UI. */
public final class ShareRunnable implements Runnable {
    private final ArrayList uris;
    private final MainActivity activity;
    private final String mime;
    private final String shortcut;
    private final String text;
    private final String subject;

    public ShareRunnable(ArrayList uris, MainActivity activity, String mime, String shortcut, String text,
            String subject, int action) {
        this.uris = uris;
        this.activity = activity;
        this.mime = mime;
        this.shortcut = shortcut;
        this.text = text;
        this.subject = subject;
    }

    @Override
    public void run() {
        // mkdirs does nothing when the folder already exists.
        File folder = new File(activity.getCacheDir(), "shared");
        folder.mkdirs();
        ArrayList paths = new ArrayList();
        for (int i = 0; i < uris.size(); i++) {
            Uri uri = (Uri) uris.get(i);
            // The list index in front keeps two URIs whose last segments match from writing to the
            // same file, for example "0_a.jpg" and "1_a.jpg".
            File copy = new File(folder, i + "_" + uri.getLastPathSegment());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // The loop stops when read returns -1 at end of stream, and also on a return of 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // A path is added only after a full copy, so a failure leaves the path out and
                // does not stop the other URIs.
                paths.add(copy.getAbsolutePath());
            } catch (IOException | RuntimeException unreadable) {
                copy.delete();
            }
        }
        // The shared fields are written on the main thread only, where the channel handler also
        // reads them.
        activity.mainHandler.post(() -> {
            activity.pendingLaunchData = MapBuilder.build(new KeyValuePair[]{new KeyValuePair("files", paths),
                    new KeyValuePair("mime", mime), new KeyValuePair("text", text),
                    new KeyValuePair("subject", subject), new KeyValuePair("shortcut", shortcut)});
            // Without a share channel the data still waits in pendingLaunchData for a later
            // pending call.
            if (activity.shareChannel != null) {
                activity.shareChannel.invokeMethod("shared", null, null);
            }
        });
    }
}
