/*
 * Drives the notifications channel and checks its effects through Robolectric shadows. show posts
 * a notification and a dynamic chat shortcut whose tap reopens the chat. The avatar icon comes
 * from a photo or from a letter. permission forwards the runtime permission result, and sound
 * plays until the activity is destroyed. Chat 7 in the message helper serves as both the
 * notification id and the shortcut id.
 */
package in.taldavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Builds the raw map Dart would send: the chat id as the Integer 7, then the title and text. A
     * null title makes show fail.
     */
    private static Map message(String title) {
        Map message = new HashMap();
        message.put("chat", 7);
        message.put("title", title);
        message.put("text", "hi");
        return message;
    }

    /** A 300x200 photo: the 50 columns on each side red, the middle green. */
    private static String photo(File folder) throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int x = 50; x < 250; x++) {
            for (int y = 0; y < 200; y++) {
                photo.setPixel(x, y, Color.GREEN);
            }
        }
        File file = new File(folder, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100, so the exact red and green pixels
            // survive for the avatar checks.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void showPostsTheNotificationAndTheChatShortcutThatOpenTheChat() throws Exception {
        MainActivity activity = Dart.launch();
        assertEquals("success", Dart.call(activity, "notifications", "show", message("Ana")).answer);
        // The shadow looks the notification up by 7 because the chat id serves as the notification
        // id.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("messages", notification.getChannelId());
        assertEquals("Ana", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("7", notification.getShortcutId());
        ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("7", shortcut.getId());
        assertEquals("Ana", shortcut.getShortLabel());
        // The avatar bitmap is expected to be 216 pixels wide. The avatar test samples inside this
        // width, along row 108, its middle.
        assertEquals(216, shortcut.getIcon().getBitmap().getWidth());

        // Sending the content intent only records a started MainActivity in the shadow. The test
        // therefore hands the captured intent to onNewIntent itself.
        notification.contentIntent.send();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        activity.onNewIntent(open);
        // Although show received the Integer 7, the chat comes back as the Long 7L after passing
        // through the intent.
        assertEquals(Map.of("open", 7L), Dart.call(activity, "share", "pending", null).value);

        // A message with a null title must get an error reply.
        assertEquals("error", Dart.call(activity, "notifications", "show", message(null)).answer);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsTheCentreOfThePhotoElseTheLetterOnTheChatColour() throws Exception {
        MainActivity activity = Dart.launch();
        Bitmap photo = MainActivity.createAvatarIcon(7, "Ana", photo(activity.getCacheDir())).toIcon(activity).getBitmap();
        // Both edges of the avatar are green. The expected result crops the 300x200 photo to its
        // centre 200x200 square, columns 50 to 249, which is all green, so none of the red sides
        // remain.
        assertEquals(Color.GREEN, photo.getPixel(2, 108));
        assertEquals(Color.GREEN, photo.getPixel(213, 108));
        Bitmap letter = MainActivity.createAvatarIcon(9, "ana", null).toIcon(activity).getBitmap();
        // With no photo, chat 9 gets a background colour, read at the corner. The scan of row 108
        // from x 80 to 135 must hit a white pixel of the letter.
        assertEquals(-13722478, letter.getPixel(0, 0));
        boolean white = false;
        for (int x = 80; x < 136; x++) {
            white |= letter.getPixel(x, 108) == Color.WHITE;
        }
        assertTrue(white);
    }

    @Test
    public void permissionAsksForNotificationsAndAnswersTheResult() {
        MainActivity activity = Dart.launch();
        Dart reply = Dart.call(activity, "notifications", "permission", null);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grant result 0 is PERMISSION_GRANTED. The reply stays open until this call, which passes
        // back the request code the activity chose.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        assertEquals(true, reply.value);
    }

    @Test
    public void soundPlaysTheMessageSoundUntilDestroyReleasesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SoundPool pool = activity.soundPoolHolder.pool;
        assertEquals(true, Dart.call(activity, "notifications", "sound", null).value);
        assertEquals(true, shadowOf(pool).wasResourcePlayed(R.raw.message));
        controller.destroy();
        // An mState of 0 after destroy shows that the pool was released. A released pool makes
        // sound answer false.
        assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState"));
        assertEquals(false, Dart.call(activity, "notifications", "sound", null).value);
    }
}
