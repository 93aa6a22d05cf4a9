/*
 * Robolectric tests of the audio channel, running through MainActivity with shadowed AudioManager
 * and Bluetooth devices: the device list and wearable flags, route and device selection, call
 * mode, CallkitConnection endpoints, the Bluetooth permission, switchDevice choice, and the
 * helpers that map types and filter names. The Dart helper starts the activity, makes channel
 * calls and records what was sent to Dart.
 */
package in.taldavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.CallEndpoint;
import android.view.WindowManager;

import com.hiennv.flutter_callkit_incoming.CallkitConnection;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * Clears the static CallkitConnection after each test, so a test that sets one does not put
     * later tests on the Telecom path.
     */
    @After
    public void noCallkitCall() {
        CallkitConnection.Companion.current = null;
    }

    /**
     * Builds a device with the given type, port name and id by setting private fields through
     * reflection, because the builder sets only the type.
     */
    static AudioDeviceInfo device(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    /**
     * Registers the same devices as available communication devices and as output devices, so
     * listing and selection see one set.
     */
    static AudioManager audio(MainActivity activity, AudioDeviceInfo... devices) {
        AudioManager manager = activity.getSystemService(AudioManager.class);
        shadowOf(manager).setAvailableCommunicationDevices(Arrays.asList(devices));
        shadowOf(manager).setOutputDevices(Arrays.asList(devices));
        return manager;
    }

    /**
     * Bonds one device with the given name and class. The address ends in the name's length, so
     * names of different length give different devices.
     */
    static void bond(MainActivity activity, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + name.length());
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter())
                .setBondedDevices(Collections.singleton(device));
    }

    /**
     * A device row as the devices call gives it, without the wearable key.
     */
    private static Map row(String kind, String name, int id) {
        Map row = new HashMap();
        row.put("kind", kind);
        row.put("name", name);
        row.put("id", id);
        return row;
    }

    @Test
    public void devicesListsOneRowPerDeviceAndFlagsWearablesWithTheGrant() {
        MainActivity activity = Dart.launch();
        audio(activity, device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Phone"),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone"),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, " Buds "), device(AudioDeviceInfo.TYPE_BLE_HEADSET, 4, "Buds"),
                device(AudioDeviceInfo.TYPE_BLE_HEADSET, 5, "Other"));
        bond(activity, "Buds", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        List<Map> rows = (List) Dart.call(activity, "audio", "devices", null).value;
        assertEquals(Arrays.asList(row("earpiece", "Phone", 1), row("speaker", "Phone", 2), row("bluetooth", "Buds", 3),
                row("bluetooth", "Other", 5)), rows);

        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        rows = (List) Dart.call(activity, "audio", "devices", null).value;
        assertEquals(true, rows.get(2).get("wearable"));
        assertFalse(rows.get(3).containsKey("wearable"));
    }

    @Test
    public void wearableFlagMatchesTheExactNameThenABondedNameInsideTheRouteName() {
        MainActivity activity = Dart.launch();
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        bond(activity, "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        List<Map> rows = activity.addWearableFlags(Arrays.asList(row("bluetooth", "Buds", 1),
                row("bluetooth", "Pixel Buds Pro", 2), row("bluetooth", "Pods", 3), row("speaker", "Buds", 4)));
        assertEquals(false, rows.get(0).get("wearable"));
        assertEquals(false, rows.get(1).get("wearable"));
        assertFalse(rows.get(2).containsKey("wearable") || rows.get(3).containsKey("wearable"));
    }

    @Test
    public void routeAndSelectFollowTheCommunicationDevice() {
        MainActivity activity = Dart.launch();
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Phone");
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone");
        AudioManager manager = audio(activity, earpiece, speaker, device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 3, "Dock"));
        Map select = new HashMap();
        select.put("kind", "earpiece");
        select.put("id", 3);
        assertEquals(true, Dart.call(activity, "audio", "select", select).value);
        // The route map for the speaker holds kind and id only.
        assertEquals(3, manager.getCommunicationDevice().getId());
        select.put("kind", "speaker");
        select.remove("id");
        assertEquals(true, Dart.call(activity, "audio", "select", select).value);
        assertSame(speaker, manager.getCommunicationDevice());
        assertEquals(Map.of("kind", "speaker", "id", 2), Dart.call(activity, "audio", "route", null).value);
        select.put("kind", "radio");
        assertEquals(false, Dart.call(activity, "audio", "select", select).value);
    }

    @Test
    public void callModeHoldsCallAudioWhileConnectedAndFollowsChanges() {
        MainActivity activity = Dart.launch();
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Phone");
        AudioManager manager = audio(activity, earpiece);
        Dart.call(activity, "audio", "callMode", Collections.singletonMap("connected", true));
        // Call audio starts after a delay, so the looper is advanced 900 ms before the mode is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());
        assertNotNull(shadowOf(manager).getLastAudioFocusRequest());
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepScreenOn, activity.getWindow().getAttributes().flags & keepScreenOn);
        shadowOf(manager).addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone"), true);
        manager.setCommunicationDevice(earpiece);
        shadowOf(manager).callOnCommunicationDeviceChangedListeners(earpiece);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Dart.lastSent(activity, "devicesChanged"));
        assertEquals(Map.of("kind", "earpiece", "id", 1), Dart.lastSent(activity, "routeChanged"));

        Dart.call(activity, "audio", "callMode", Collections.singletonMap("connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
        assertSame(shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(manager).getLastAbandonedAudioFocusRequest());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepScreenOn);
        // Counts what has been sent so far, so the next check can prove that changes after
        // disconnecting add nothing.
        int sent = Dart.end(activity).sent.size();
        shadowOf(manager).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3, "Jack"), true);
        shadowOf(manager).callOnCommunicationDeviceChangedListeners(earpiece);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, Dart.end(activity).sent.size());

        CallkitConnection.Companion.current = new CallkitConnection();
        Dart.call(activity, "audio", "callMode", Collections.singletonMap("connected", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    }

    @Test
    public void callkitEndpointsAndFailedRoutesAreSentAsRoutes() {
        MainActivity activity = Dart.launch();
        AudioManager manager = audio(activity, device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone"));
        Dart.call(activity, "audio", "callMode", Collections.singletonMap("connected", true));
        CallkitConnection.Companion.audioListener.onEndpointChanged(new CallEndpoint("Pixel Buds", CallEndpoint.TYPE_BLUETOOTH));
        assertEquals(Map.of("kind", "bluetooth", "name", "Pixel Buds"), Dart.lastSent(activity, "routeChanged"));
        CallkitConnection.Companion.audioListener.onEndpointChanged(new CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER));
        assertEquals(Map.of("kind", "speaker"), Dart.lastSent(activity, "routeChanged"));
        manager.setCommunicationDevice(manager.getAvailableCommunicationDevices().get(0));
        CallkitConnection.Companion.routeOutcome.onOutcome(false);
        assertEquals(Map.of("kind", "speaker", "id", 2), Dart.lastSent(activity, "routeChanged"));
    }

    @Test
    public void bluetoothPermissionAsksOnceThenAnswersTheState() {
        MainActivity activity = Dart.launch();
        Dart first = Dart.call(activity, "audio", "bluetoothPermission", null);
        assertEquals(0, first.answers);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{CONNECT}, new int[]{-1});
        assertEquals(false, first.value);
        assertEquals(false, Dart.call(activity, "audio", "bluetoothPermission", null).value);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        assertEquals(true, Dart.call(activity, "audio", "bluetoothPermission", null).value);
    }

    @Test
    public void switchDevicePrefersBluetoothOverTheSpeaker() {
        MainActivity activity = Dart.launch();
        audio(activity, device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone"),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, "Buds"));
        assertEquals("bluetooth", Dart.call(activity, "audio", "switchDevice", null).value);
    }

    @Test
    public void deviceTypesMapToKinds() {
        assertEquals("earpiece", MainActivity.deviceTypeToKind(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE));
        assertEquals("speaker", MainActivity.deviceTypeToKind(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        // Each of these raw type values is expected to map to "wired-headset".
        for (int type : new int[]{3, 4, 22}) {
            assertEquals("wired-headset", MainActivity.deviceTypeToKind(type));
        }
        // Each of these raw type values is expected to map to "bluetooth", while A2DP has no kind
        // and gives null.
        for (int type : new int[]{7, 23, 26, 27}) {
            assertEquals("bluetooth", MainActivity.deviceTypeToKind(type));
        }
        assertNull(MainActivity.deviceTypeToKind(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP));
    }

    @Test
    public void usableDeviceNamesAreTrimmedAndNeitherTheKindNorUnknown() {
        assertEquals("Buds", MainActivity.usableDeviceName("bluetooth", "  Buds  "));
        for (String name : new String[]{null, "A", " Unknown", "Bluetooth", "x".repeat(61)}) {
            assertNull(MainActivity.usableDeviceName("bluetooth", name));
        }
        assertEquals("x".repeat(60), MainActivity.usableDeviceName("bluetooth", "x".repeat(60)));
    }
}
