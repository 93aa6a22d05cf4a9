/*
 * Serves the notifications, share, audio and opening channels through one class. The action number
 * chosen at construction is joined with the method name into a key such as "2:select", and each
 * case reads its arguments from a map. Most work is handed to MainActivity and its shared fields:
 * pendingLaunchData, soundPoolHolder, dispatched, initialPayload and pendingResults.
 * showNotification links a dynamic shortcut and a notification to the same chat id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import in.taldavio.app.MainActivity;

import java.util.Collections;
import java.util.Map;

/** The handler of the notifications (0), share (1), audio (2) and opening (3) channels. */
public final class ChannelHandler implements NamedChannel.MethodCallHandler {
    /** The category of the share target in res/xml/shortcuts.xml. */
    private static final String SHARE_CATEGORY = "in.taldavio.app.category.SHARE_TARGET";

    private final MainActivity activity;
    private final int action;

    public ChannelHandler(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        // Non-map arguments, including null, become an empty map, so a get on a missing key gives
        // null instead of failing on a cast.
        Map args = arguments instanceof Map ? (Map) arguments : Collections.emptyMap();
        // Example: action 2 with method "route" gives "2:route". A method that exists on another
        // channel, such as "show" on action 2, falls through to notImplemented.
        switch (action + ":" + method) {
            case "0:show":
                // A missing "chat" fails the unboxing with a NullPointerException, so a show call
                // must always carry it.
                showNotification(((Number) args.get("chat")).longValue(), (String) args.get("title"),
                        (String) args.get("text"), (String) args.get("photo"));
                result.success(null);
                return;
            case "0:sound":
                // The holder is read once into a local so that the check and the play use the same
                // instance. Dart learns through the Boolean whether a sound could be played.
                SoundPoolHolder holder = activity.soundPoolHolder;
                if (holder != null) {
                    holder.play();
                }
                result.success(holder != null);
                return;
            case "0:permission":
                // Below API 33 notification posting needs no runtime grant, so the answer is true
                // straight away.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.requestPermission("android.permission.POST_NOTIFICATIONS", new BoolCallback(result));
                } else {
                    result.success(true);
                }
                return;
            case "1:pending":
                // The share data is taken and cleared in one step, so a second pending call
                // answers null until ShareRunnable stores new data.
                Map data = activity.pendingLaunchData;
                activity.pendingLaunchData = null;
                result.success(data);
                return;
            case "2:devices":
                result.success(activity.addWearableFlags(activity.listAudioDevices()));
                return;
            case "2:route":
                result.success(activity.getCurrentAudioRoute());
                return;
            case "2:select":
                // The id is optional: an absent id is passed on as null instead of being unboxed.
                Number id = (Number) args.get("id");
                result.success(activity.selectAudioDevice((String) args.get("kind"), id == null ? null : id.intValue()));
                return;
            case "2:callMode":
                // A missing "connected" key passes null where a Boolean is expected.
                activity.setCallAudioMode((Boolean) args.get("connected"));
                result.success(null);
                return;
            case "2:bluetoothPermission":
                activity.checkBluetoothPermission(new BoolCallback(result));
                return;
            case "2:switchDevice":
                result.success(MainActivity.selectedSwitchDeviceType());
                return;
            case "3:payload":
                // Before startup has dispatched, the result is queued in pendingResults and
                // answered later with the payload. After that it is answered at once.
                if (activity.dispatched) {
                    result.success(activity.initialPayload);
                } else {
                    activity.pendingResults.add(result);
                }
                return;
            case "3:hide":
                activity.hideOverlay();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /** Pushes the chat's shortcut and posts its notification, both opening the chat. */
    private void showNotification(long chat, String title, String text, String photo) {
        // The chat id serves as the shortcut id and, cast to int, as the request code and the
        // notification id, which ties all three to the chat.
        String shortcutId = String.valueOf(chat);
        Intent intent = new Intent("in.taldavio.app.OPEN_CHAT").setClass(activity, MainActivity.class)
                .putExtra("taldavio_chat", chat);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, shortcutId)
                .setShortLabel(title)
                .setIcon(MainActivity.createAvatarIcon(chat, title, photo))
                .setIntent(intent)
                .setLongLived(true)
                .setCategories(Collections.singleton(SHARE_CATEGORY))
                .build();
        ShortcutManagerCompat.pushDynamicShortcut(activity, shortcut);
        // Using the chat as request code keeps one PendingIntent per chat, so the extras of
        // different chats do not overwrite each other.
        PendingIntent contentIntent = PendingIntent.getActivity(activity, (int) chat, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(activity, "messages")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setShortcutId(shortcutId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // Posting again with the same chat id replaces that chat's notification instead of adding
        // a second one.
        activity.getSystemService(NotificationManager.class).notify((int) chat, notification);
    }
}
