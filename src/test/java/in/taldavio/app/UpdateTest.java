/*
 * Tests the update channel's install method, which takes a map holding an APK path. When the app
 * may request installs, install starts the package installer on a content URI and answers true.
 * When it may not, install opens the unknown-sources settings for this package and answers false.
 * For a missing file it answers "missing" and starts nothing.
 */
package in.taldavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static Map update(MainActivity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "update.apk");
        // The file must exist, or install answers "missing". An empty file is enough, because
        // nothing installs it here.
        file.createNewFile();
        return Collections.singletonMap("path", file.getPath());
    }

    @Test
    public void installHandsTheFileToTheInstaller() throws Exception {
        MainActivity activity = Dart.launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, Dart.call(activity, "update", "install", update(activity)).value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The installer gets a content URI under the app's files authority, not the raw path.
        assertEquals("in.taldavio.app.files", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Masking checks that the read grant is set, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void installRefusesWithoutUnknownSourcesOrWithoutAFile() throws Exception {
        MainActivity activity = Dart.launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, Dart.call(activity, "update", "install", update(activity)).value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:in.taldavio.app", intent.getDataString());

        // Installs are still not allowed here, yet a missing file is answered with "missing" and
        // no settings screen opens.
        Dart reply = Dart.call(activity, "update", "install", Collections.singletonMap("path", "/nowhere.apk"));
        assertEquals("missing", reply.value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
