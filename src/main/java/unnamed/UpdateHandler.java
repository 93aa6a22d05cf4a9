/*
 * Serves the update channel's "install" call: it checks the downloaded file, makes sure the app
 * may install packages, and opens the system installer on a content URI. Dart gets true when the
 * installer was opened, false when the user was sent to the settings to allow installs, and an
 * error when no file exists.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import in.taldavio.app.MainActivity;

import java.io.File;
import java.util.Map;

/** Hands a downloaded update to the package installer. */
public final class UpdateHandler {
    private final MainActivity activity;

    public UpdateHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        if (!"install".equals(method)) {
            result.notImplemented();
            return;
        }
        // The arguments must be a map with a "path" string; any other method has already been
        // answered as not implemented.
        File file = new File((String) ((Map) arguments).get("path"));
        if (!file.isFile()) {
            result.error("missing", "No update file at " + file, null);
            return;
        }
        String packageName = activity.getPackageName();
        // From API 26 on, the user must allow installs from this app. The settings page opens on
        // this package, and Dart gets false so it can try again later.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + packageName)));
            result.success(false);
            return;
        }
        // The file is shared through the FileProvider with authority packageName plus ".files".
        // The read grant lets the installer open the URI.
        Uri uri = FileProvider.getUriForFile(activity, packageName + ".files", file);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        result.success(true);
    }
}
