/*
 * Tests how chat-opening and share intents reach Dart through the share channel. An intent stores
 * pending launch data and sends Dart a "shared" message. Dart then fetches the data once with
 * "pending". Shared streams are copied to files in the background, so the helpers poll with await
 * until the data appears. A launch also deletes old copies from the cache's "shared" folder.
 */
package in.taldavio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs 500 rounds of 10 ms, about five seconds. Each round idles the main looper, so work
        // posted back from a background copy can run. It returns quietly on timeout, so callers
        // assert the outcome themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void openChatLeavesTheChatForTheShareChannel() {
        MainActivity activity = Dart.launch();
        activity.onNewIntent(new Intent("in.taldavio.app.OPEN_CHAT").putExtra("taldavio_chat", 42L));
        // Opening a chat first notifies Dart; index 1 of the recorded message is the method.
        assertEquals("shared", Dart.end(activity).sent.get(0)[1]);
        assertEquals(Collections.singletonMap("open", 42L), Dart.call(activity, "share", "pending", null).value);
        // The first read takes the pending data, so a second read gives null.
        assertNull(Dart.call(activity, "share", "pending", null).value);

        // Chat id 0 is ignored: no pending data is stored and no second message is sent, so the
        // sent list still has one entry.
        activity.onNewIntent(new Intent("in.taldavio.app.OPEN_CHAT").putExtra("taldavio_chat", 0L));
        assertNull(activity.pendingLaunchData);
        assertEquals(1, Dart.end(activity).sent.size());
    }

    private static List<byte[]> share(MainActivity activity, Intent intent) throws Exception {
        activity.onNewIntent(intent);
        // The copies are made in the background, so wait until pending data is set before asking
        // for it.
        await(() -> activity.pendingLaunchData != null);
        Map pending = (Map) Dart.call(activity, "share", "pending", null).value;
        assertEquals("text/plain", pending.get("mime"));
        assertEquals("look", pending.get("text"));
        assertEquals("subject", pending.get("subject"));
        // The EXTRA_SHORTCUT_ID string comes back under "shortcut".
        assertEquals("7", pending.get("shortcut"));
        List<byte[]> contents = new ArrayList<>();
        for (Object path : (List) pending.get("files")) {
            contents.add(Files.readAllBytes(new File((String) path).toPath()));
        }
        return contents;
    }

    @Test
    public void sharedStreamsAreCopiedAndAnUnreadableOneIsSkipped() throws Exception {
        MainActivity activity = Dart.launch();
        Uri first = Uri.parse("content://media/first.txt");
        Uri second = Uri.parse("content://media/second.txt");
        // The shadow resolver serves these registered streams. A ByteArrayInputStream is used up
        // once read, which is why first is registered again with new bytes before the second
        // share.
        shadowOf(activity.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(activity.getContentResolver()).registerInputStream(second, new ByteArrayInputStream(new byte[]{3}));
        Intent single = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, first)
                .putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_SUBJECT, "subject")
                .putExtra(Intent.EXTRA_SHORTCUT_ID, "7");
        assertArrayEquals(new byte[]{1, 2}, share(activity, single).get(0));
        assertEquals("shared", Dart.end(activity).sent.get(0)[1]);

        Intent multiple = new Intent(single).setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(second, Uri.parse("content://media/gone"), first)));
        shadowOf(activity.getContentResolver()).registerInputStream(first, new ByteArrayInputStream(new byte[]{4}));
        List<byte[]> copies = share(activity, multiple);
        assertEquals(2, copies.size());
        assertArrayEquals(new byte[]{3}, copies.get(0));
        assertArrayEquals(new byte[]{4}, copies.get(1));
    }

    @Test
    public void startRemovesShareCopiesOlderThanADay() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
        folder.mkdirs();
        File old = new File(folder, "0_old");
        File recent = new File(folder, "0_recent");
        old.createNewFile();
        recent.createNewFile();
        // Files 25 hours and 23 hours old lie on either side of the one-day limit.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 23L * 60 * 60 * 1000);
        Dart.launch();
        // Cleanup runs after launch in the background, so poll until the old file is gone; the
        // recent one must survive.
        await(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
