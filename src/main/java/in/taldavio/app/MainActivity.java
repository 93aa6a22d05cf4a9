/*
 * Hosts the Flutter engine and bridges it to Android through method channels for audio, sharing,
 * opening, updates and notifications. For calls it lists output devices, reports the current
 * route, selects a device, enters and leaves communication mode with audio focus, and tags
 * bluetooth rows with wearable flags from bonded devices. On the startup path, onCreate installs
 * the splash listener and creates the notification channel, and finishStartup answers waiting
 * result callbacks once with the launch payload. Launch and share intents are read by
 * handleIntent, which stores an "open" chat id or hands shared URIs and text to a background
 * ShareRunnable. The call audio state (audioModeActive, audioFocusRequest, deviceCallback,
 * communicationDeviceListener) is set by setCallAudioMode and activateCallAudio and is cleared by
 * setCallAudioMode(false) and onDestroy.
 */
package in.taldavio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.drawable.IconCompat;

import com.cloudwebrtc.webrtc.audio.AudioDeviceKind;
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.hiennv.flutter_callkit_incoming.CallkitConnection;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ValueEquality;
import unnamed.EngineActivity;
import unnamed.ResultCallback;
import unnamed.NamedChannel;
import unnamed.ShareRunnable;
import unnamed.CollectionCapacity;
import unnamed.UpdateHandler;
import unnamed.AudioDeviceListener;
import unnamed.UpdateChannelHandler;
import unnamed.AudioApi;
import unnamed.CommunicationDeviceListener;
import unnamed.BinaryMessenger;
import unnamed.StringSearch;
import unnamed.AudioListenerAdapter;
import unnamed.StringTrim;
import unnamed.SoundPoolHolder;
import unnamed.TextHelper;
import unnamed.ArrayUtils;
import unnamed.DelayedTask;
import unnamed.ChannelHandler;
import unnamed.PermissionCallback;
import unnamed.ExitAnimationListener;
import unnamed.DelayedAction;
import unnamed.EmptyLists;
import unnamed.UiStateRunnable;
import unnamed.EmptyMaps;
import unnamed.BoolCallback;
import unnamed.KeyValuePair;
import unnamed.RouteOutcomeAdapter;
import unnamed.MapBuilder;

/**
 * Each override calls into EngineActivity through super, and adds its own steps before or after
 * that call.
 */
public final class MainActivity extends EngineActivity {
    /**
     * Set in setUpChannels; null until the engine has been configured.
     */
    public NamedChannel audioChannel;
    /**
     * handleIntent invokes "shared" on this channel when it is set; before setUpChannels an
     * OPEN_CHAT intent only fills pendingLaunchData.
     */
    public NamedChannel shareChannel;
    /**
     * Holds the immutable map {"open": chatId} built from an OPEN_CHAT intent with a positive chat
     * id.
     */
    public Map pendingLaunchData;
    /**
     * Latch for finishStartup: once true, later calls return at once, so the first payload is the
     * only one delivered.
     */
    public boolean dispatched;
    /**
     * The payload given to the first finishStartup call, which onCreate passes as null on its
     * direct paths.
     */
    public HashMap initialPayload;
    /**
     * True from the moment activateCallAudio switches to MODE_IN_COMMUNICATION until
     * setCallAudioMode(false) restores MODE_NORMAL; it gates both steps.
     */
    public boolean audioModeActive;
    /**
     * Non-null exactly while call audio listeners are registered; setCallAudioMode and onDestroy
     * both test it before registering or unregistering.
     */
    public AudioDeviceListener deviceCallback;
    /**
     * Kept so the same request object can be passed to AudioApi.releaseFocus when call audio ends.
     */
    public AudioFocusRequest audioFocusRequest;
    /**
     * Main-looper handler used in onCreate for the splash DelayedTask posted after 3000 ms.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * ResultCallbacks that finishStartup answers with the payload and then clears.
     */
    public final ArrayList pendingResults = new ArrayList();
    /**
     * Request codes start at 7100 and grow by one per request, so concurrent requests get distinct
     * codes.
     */
    public int nextRequestCode = 7100;
    /**
     * Maps a request code to its PermissionCallback; an entry is removed when its result arrives
     * or when requestPermissions throws.
     */
    public final HashMap permissionCallbacks = new HashMap();
    /**
     * Registered only on API 31 and later, together with deviceCallback.
     */
    public CommunicationDeviceListener communicationDeviceListener;
    /**
     * Null when the SoundPoolHolder constructor throws; its pool is released in onDestroy.
     */
    public SoundPoolHolder soundPoolHolder;
    /**
     * Kept apart from mainHandler so setCallAudioMode can drop all of its pending posts with
     * removeCallbacksAndMessages(null) without cancelling the splash task.
     */
    public final Handler delayedHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by hideOverlay even when no view is waiting to fade.
     */
    public boolean overlayDismissed;
    /**
     * The view hideOverlay fades out; it is cleared before the animation starts, so a second call
     * finds null and does nothing more.
     */
    public View fadingView;

    /**
     * The WebRTC audio switch's own session management is turned off before super.setUpChannels
     * runs, so audio mode, focus and routing are left to the methods of this class.
     */
    @Override
    public final void setUpChannels(FlutterEngine flutterEngine) {
        AudioSwitchManager.setAudioSessionManagementEnabled(false);
        super.setUpChannels(flutterEngine);
        BinaryMessenger messenger = flutterEngine.pluginBinding.binaryMessenger;
        // Each channel gets a ChannelHandler over this activity with its own integer; the update
        // channel instead wraps an UpdateHandler.
        NamedChannel audioChannel = new NamedChannel(messenger, "taldavio/audio");
        this.audioChannel = audioChannel;
        audioChannel.setMethodCallHandler(new ChannelHandler(this, 2));
        NamedChannel shareChannel = new NamedChannel(messenger, "taldavio/share");
        this.shareChannel = shareChannel;
        shareChannel.setMethodCallHandler(new ChannelHandler(this, 1));
        // The opening and notifications channels are not kept in fields, so this class does not
        // call into Dart through them.
        new NamedChannel(messenger, "taldavio/opening").setMethodCallHandler(new ChannelHandler(this, 3));
        UpdateHandler updateHandler = new UpdateHandler(this);
        new NamedChannel(messenger, "taldavio/update").setMethodCallHandler(new UpdateChannelHandler(updateHandler, 0));
        new NamedChannel(messenger, "taldavio/notifications").setMethodCallHandler(new ChannelHandler(this, 0));
    }

    /**
     * May return null, and every caller below checks for that before use.
     */
    public final AudioManager getAudioManager() {
        return getSystemService(AudioManager.class);
    }

    /**
     * Maps AudioDeviceInfo types to kinds: a USB headset counts as wired-headset; bluetooth is SCO,
     * hearing aid and LE headset or speaker. Any other type yields null, and callers drop it.
     */
    public static String deviceTypeToKind(int deviceType) {
        // The checks run in order: earpiece, speaker, wired, SCO, USB, then hearing aid and BLE;
        // e.g. TYPE_BLE_HEADSET passes the first five and returns "bluetooth", while TYPE_HDMI
        // returns null.
        if (deviceType != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            if (deviceType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                if (deviceType != AudioDeviceInfo.TYPE_WIRED_HEADSET && deviceType != AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    if (deviceType != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                            return "wired-headset";
                        }
                        if (deviceType != AudioDeviceInfo.TYPE_HEARING_AID && deviceType != AudioDeviceInfo.TYPE_BLE_HEADSET && deviceType != AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                            return null;
                        }
                    }
                    return "bluetooth";
                }
                return "wired-headset";
            }
            return "speaker";
        }
        return "earpiece";
    }

    // Returns the trimmed name if it is 2..60 characters long and neither the given kind nor "unknown".
    public static final String usableDeviceName(String kind, String name) {
        if (name != null) {
            String trimmed = StringTrim.trim(name).toString();
            int length = trimmed.length();
            // The bound length < 61 caps names at 60 characters; e.g. "  TV " trims to "TV" and is
            // kept, while "Speaker" for kind "speaker" or "UNKNOWN" is dropped because both tests
            // ignore case.
            if (2 <= length && length < 61 && !trimmed.equalsIgnoreCase(kind) && !trimmed.equalsIgnoreCase("unknown")) {
                return trimmed;
            }
        }
        return null;
    }

    // Reads the type name of the device currently selected by the WebRTC audio switch, via reflection.
    public static String selectedSwitchDeviceType() {
        // A missing field or method, a null result or any thrown error ends in the catch or falls
        // through, and the method returns null.
        try {
            Object switchManager = AudioSwitchManager.class.getField("instance").get(null);
            if (switchManager != null) {
                Object device = AudioSwitchManager.class.getMethod("selectedAudioDevice").invoke(switchManager);
                if (device != null) {
                    Method[] methods = AudioDeviceKind.class.getMethods();
                    Object deviceKind = null;
                    // The loop does not break, so if several methods are named fromAudioDevice,
                    // the last one returned by getMethods supplies the result.
                    for (Method method : methods) {
                        if (ValueEquality.areEqual(method.getName(), "fromAudioDevice")) {
                            deviceKind = method.invoke(null, device);
                        }
                    }
                    if (deviceKind != null) {
                        // typeName is read as a field of the kind object, and a value that is not
                        // a String gives null.
                        Object typeName = AudioDeviceKind.class.getField("typeName").get(deviceKind);
                        if (typeName instanceof String) {
                            return (String) typeName;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Draws a 216x216 adaptive-icon bitmap, using the photo at photoPath if it decodes and
     * otherwise a colored square with the title's initial.
     */
    public static IconCompat createAvatarIcon(long id, String title, String photoPath) {
        Bitmap bitmap = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The labeled block lets a drawn photo skip the fallback through break drawn; a null or
        // empty path, a failed decode or a thrown error all reach the fallback.
        drawn: {
            if (photoPath != null && photoPath.length() != 0) {
                try {
                    // decodeFile returns null for a file it cannot decode, and that leads to the
                    // lettered fallback.
                    Bitmap photo = BitmapFactory.decodeFile(photoPath);
                    if (photo != null) {
                        // Center-crop the photo to a square.
                        int min = Math.min(photo.getWidth(), photo.getHeight());
                        // Example: a 300x200 photo gives min 200 and the source rect (50, 0, 250,
                        // 200), scaled into the 216x216 bitmap with smooth scaling.
                        canvas.drawBitmap(photo,
                                new Rect((photo.getWidth() - min) / 2, (photo.getHeight() - min) / 2,
                                        (photo.getWidth() + min) / 2, (photo.getHeight() + min) / 2),
                                new Rect(0, 0, 216, 216), new Paint(Paint.FILTER_BITMAP_FLAG));
                        // The pixels were already copied into bitmap, so the decoded photo is
                        // recycled at once.
                        photo.recycle();
                        break drawn;
                    }
                } catch (Throwable ignored) {
                }
            }
            // No photo: colored background with the first letter of the title.
            int colorIndex = (int) (id % 8L);
            // id % 8 picks one of eight fixed colors; e.g. id 13 picks index 5, so the same id
            // always gets the same background.
            canvas.drawColor((new int[]{-15043608, -13722478, -8756528, -2524854, -3646852, -11625877, -12615728,
                    -5732818})[colorIndex]);
            // The initial comes from TextHelper.take(1, …) on the trimmed title and is upper-cased
            // with Locale.ROOT, so the result does not depend on the device locale.
            String initial = TextHelper.take(1, StringTrim.trim(title).toString()).toUpperCase(Locale.ROOT);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // A text size of 64.8 is 30% of the 216-pixel side.
            paint.setTextSize(64.8F);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            float descent = paint.descent();
            // Shifting the baseline by half of ascent plus descent centers the glyphs vertically;
            // e.g. ascent -60 and descent 16 give a baseline of 108 + 22 = 130.
            canvas.drawText(initial, 108.0F, 108.0F - (paint.ascent() + descent) / 2.0F, paint);
        }
        return IconCompat.createWithAdaptiveBitmap(bitmap);
    }

    /**
     * On API 31 and later it returns kind and id of the communication device, or null when there
     * is no manager, no device or an unmapped type; older versions infer the kind from the audio
     * flags and return it without an id.
     */
    public final Map getCurrentAudioRoute() {
        String kind;
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return null;
        }
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo audioDeviceInfo = audioManager.getCommunicationDevice();
            if (audioDeviceInfo == null) {
                return null;
            }
            String routeKind = deviceTypeToKind(audioDeviceInfo.getType());
            if (routeKind == null) {
                return null;
            }
            return MapBuilder.build(new KeyValuePair[]{new KeyValuePair("kind", routeKind), new KeyValuePair("id", audioDeviceInfo.getId())});
        }
        // Order matters: an active speakerphone wins over SCO, and both win over the wired-headset
        // scan.
        if (audioManager.isSpeakerphoneOn()) {
            kind = "speaker";
        } else if (audioManager.isBluetoothScoOn()) {
            kind = "bluetooth";
        } else {
            List devices;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                devices = audioManager.getAvailableCommunicationDevices();
            } else {
                AudioDeviceInfo[] devicesArr = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                devices = ArrayUtils.toList(devicesArr);
            }
            boolean hasWiredHeadset = false;
            if (!devices.isEmpty()) {
                Iterator it = devices.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    if (ValueEquality.areEqual(deviceTypeToKind(((AudioDeviceInfo) it.next()).getType()), "wired-headset")) {
                        hasWiredHeadset = true;
                        break;
                    }
                }
            }
            // Below API 31 a wired or USB headset among the outputs is taken as the route, and
            // otherwise the earpiece; this is inferred, not read from the system.
            kind = hasWiredHeadset ? "wired-headset" : "earpiece";
        }
        return Collections.singletonMap("kind", kind);
    }

    /**
     * Builds the device rows for the audio picker: kind, trimmed product name (empty when absent)
     * and id, with unmapped device types left out.
     */
    public final List listAudioDevices() {
        List devices;
        AudioDeviceInfo dev;
        String name;
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return EmptyLists.EMPTY;
        }
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            devices = audioManager.getAvailableCommunicationDevices();
        } else {
            AudioDeviceInfo[] devicesArr = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            devices = ArrayUtils.toList(devicesArr);
        }
        // The same wired-headset scan as in getCurrentAudioRoute, done first because the loop
        // below depends on its result.
        boolean hasWiredHeadset = false;
        if (!devices.isEmpty()) {
            Iterator it = devices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (ValueEquality.areEqual(deviceTypeToKind(((AudioDeviceInfo) it.next()).getType()), "wired-headset")) {
                    hasWiredHeadset = true;
                    break;
                }
            }
        }
        ArrayList result = new ArrayList();
        HashSet<String> seenDevices = new HashSet<>();
        Iterator it2 = devices.iterator();
        while (it2.hasNext()) {
            dev = (AudioDeviceInfo) it2.next();
            String kind = deviceTypeToKind(dev.getType());
            // Below API 31 the earpiece is hidden when a wired headset is present, because
            // selectAudioDevice makes the same calls for "earpiece" and "wired-headset" there.
            if (kind != null && !(kind.equals("earpiece") && hasWiredHeadset && android.os.Build.VERSION.SDK_INT < 31)) {
                CharSequence productName = dev.getProductName();
                name = productName != null ? productName.toString() : null;
                if (name != null) {
                    name = StringTrim.trim(name).toString();
                }
                if (name == null) {
                    name = "";
                }
                // Non-bluetooth kinds are deduplicated by kind alone, so only the first speaker or
                // earpiece is kept; bluetooth rows are deduplicated by name, e.g. "Buds" seen as
                // SCO and as BLE becomes one row, while "Buds" and "Car" stay two.
                String nameKey = kind;
                if (kind.equals("bluetooth")) {
                    nameKey = kind + "|" + name;
                }
                if (seenDevices.add(nameKey)) {
                    result.add(MapBuilder.build(new KeyValuePair[]{new KeyValuePair("kind", kind), new KeyValuePair("name", name), new KeyValuePair("id", dev.getId())}));
                }
            }
        }
        return result;
    }

    /**
     * On API 31 and later it sets the communication device and returns the system's answer; below
     * that it toggles the speaker and SCO flags and returns true, treating an unknown kind like
     * the earpiece.
     */
    public final boolean selectAudioDevice(String kind, Integer id) {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            List devices = audioManager.getAvailableCommunicationDevices();
            // Prefer the device with the requested id, then the first one of the requested kind.
            AudioDeviceInfo target = null;
            Iterator it = devices.iterator();
            while (it.hasNext()) {
                AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) it.next();
                // A null id skips this pass, so the choice falls to the first device of the
                // requested kind.
                if (id != null && audioDeviceInfo.getId() == id.intValue()) {
                    target = audioDeviceInfo;
                    break;
                }
            }
            if (target == null) {
                for (Object device : devices) {
                    if (ValueEquality.areEqual(deviceTypeToKind(((AudioDeviceInfo) device).getType()), kind)) {
                        target = (AudioDeviceInfo) device;
                        break;
                    }
                }
                // False when neither the id nor the kind matches an available communication
                // device.
                if (target == null) {
                    return false;
                }
            }
            return audioManager.setCommunicationDevice(target);
        }
        switch (kind) {
            case "wired-headset":
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                return true;
            case "speaker":
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(true);
                return true;
            case "earpiece":
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                return true;
            case "bluetooth":
                audioManager.setSpeakerphoneOn(false);
                // SCO is started before the SCO flag is set, and the speakerphone is turned off
                // first so it does not take the route.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                return true;
            default:
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                return true;
        }
    }

    /**
     * Switches call audio on or off: it installs or removes the Callkit listeners, schedules or
     * tears down communication mode, updates the UI state and registers or drops the device-change
     * listeners.
     */
    public final void setCallAudioMode(boolean connected) {
        // Both adapters hold this activity and are installed only while connected; onDestroy also
        // clears them.
        CallkitConnection.Companion.setAudioListener(connected ? new AudioListenerAdapter(this, 12) : null);
        CallkitConnection.Companion.setRouteOutcome(connected ? new RouteOutcomeAdapter(this, 17) : null);
        // Clearing every post first cancels a 900 ms task still pending from an earlier connect,
        // so quick toggles leave nothing to fire late.
        this.delayedHandler.removeCallbacksAndMessages(null);
        if (connected) {
            this.delayedHandler.postDelayed(new DelayedTask(this, 3), 900L);
        } else if (this.audioModeActive) {
            this.audioModeActive = false;
            AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        audioManager.clearCommunicationDevice();
                    }
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                    AudioFocusRequest audioFocusRequest = this.audioFocusRequest;
                    if (audioFocusRequest != null && android.os.Build.VERSION.SDK_INT >= 26) {
                        AudioApi.releaseFocus(audioManager, audioFocusRequest);
                    }
                    // The normal mode is restored last, after routing is cleared and focus is
                    // released.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } catch (Throwable ignored) {
                }
                // Cleared even when a step in the try threw, so no later teardown releases the
                // same request again.
                this.audioFocusRequest = null;
            }
        }
        // The UI change is posted to the UI thread, because this method can be reached from
        // listener callbacks.
        runOnUiThread(new UiStateRunnable(this, connected));
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        // The null check keeps repeated connected calls from registering a second device callback.
        if (connected && this.deviceCallback == null) {
            AudioDeviceListener audioDeviceCallback = new AudioDeviceListener(this, 4);
            // Device callbacks are delivered on the main looper, the same thread that runs the
            // handlers of this class.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, new Handler(Looper.getMainLooper()));
            this.deviceCallback = audioDeviceCallback;
            // Also follow changes of the communication device chosen by the system.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                CommunicationDeviceListener l = new CommunicationDeviceListener(this, 1);
                audioManager.addOnCommunicationDeviceChangedListener(getMainExecutor(), l);
                this.communicationDeviceListener = l;
            }
        } else if (!connected) {
            AudioDeviceListener audioDeviceListener = this.deviceCallback;
            if (audioDeviceListener != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceListener);
            }
            this.deviceCallback = null;
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                CommunicationDeviceListener l = this.communicationDeviceListener;
                if (l != null) {
                    audioManager.removeOnCommunicationDeviceChangedListener(l);
                }
            }
            this.communicationDeviceListener = null;
        }
    }

    /**
     * Switches to communication mode and asks for transient audio focus for speech, at most once
     * until setCallAudioMode(false).
     */
    public final void activateCallAudio() {
        // Returns without change when already active or when CallkitConnection reports a current
        // connection.
        if (this.audioModeActive || CallkitConnection.Companion.current() != null) {
            return;
        }
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        // The flag is set before the try, so a failure inside still leaves the teardown in
        // setCallAudioMode to restore the normal mode.
        this.audioModeActive = true;
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // The request is kept for later release whatever requestAudioFocus returns.
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .build();
                audioManager.requestAudioFocus(request);
                this.audioFocusRequest = request;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the overlay as dismissed and, on API 31 and later, fades the stored view out over 90
     * ms before DelayedAction runs with that view.
     */
    public final void hideOverlay() {
        this.overlayDismissed = true;
        View fading = this.fadingView;
        if (fading == null) {
            return;
        }
        this.fadingView = null;
        // Below API 31 the view reference is simply dropped, with no animation.
        if (android.os.Build.VERSION.SDK_INT < 31) {
            return;
        }
        fading.animate().alpha(0.0f).setDuration(90L).withEndAction(new DelayedAction(fading, 27)).start();
    }

    /**
     * Reports whether BLUETOOTH_CONNECT is granted, asking the user at most once over the app's
     * lifetime.
     */
    public final void checkBluetoothPermission(BoolCallback completion) {
        // Before API 31 this runtime permission does not exist, so the answer is true at once.
        if (android.os.Build.VERSION.SDK_INT < 31) {
            completion.invoke(Boolean.TRUE);
            return;
        }
        SharedPreferences prefs = getSharedPreferences("taldavio_audio", MODE_PRIVATE);
        boolean hasPermission = checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        // Ask only once; afterwards report the current state.
        if (!hasPermission && !prefs.getBoolean("bluetooth_asked", false)) {
            // The flag is saved before the dialog shows, so a denial or a dismissed dialog is
            // never asked again and later calls just report the state.
            prefs.edit().putBoolean("bluetooth_asked", true).apply();
            requestPermission("android.permission.BLUETOOTH_CONNECT", completion);
            return;
        }
        completion.invoke(hasPermission);
    }

    /**
     * Calls completion at once with true when already granted; otherwise the answer comes later
     * through onRequestPermissionsResult.
     */
    public final void requestPermission(String permission, PermissionCallback completion) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            completion.invoke(Boolean.TRUE);
            return;
        }
        // e.g. the first request uses code 7100 and the next one 7101.
        int requestCode = this.nextRequestCode;
        this.nextRequestCode++;
        this.permissionCallbacks.put(requestCode, completion);
        try {
            requestPermissions(new String[]{permission}, requestCode);
        } catch (Throwable ignored) {
            // If requestPermissions throws, the callback is removed and answered false, so it is
            // never left waiting.
            this.permissionCallbacks.remove(requestCode);
            completion.invoke(Boolean.FALSE);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is called first, so codes from other requesters are handled there; codes not in
        // the map are ignored here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing the entry means each callback runs at most once, even if a result for the same
        // code arrives twice.
        PermissionCallback callback = (PermissionCallback) this.permissionCallbacks.remove(Integer.valueOf(requestCode));
        if (callback == null) {
            return;
        }
        boolean granted = true;
        // Only the first result counts, since each request asks for one permission; an empty
        // array, as on a cancelled request, means false.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        callback.invoke(granted);
    }

    /**
     * Returns rows unchanged when empty or without a bluetooth row; otherwise a copy where each
     * bluetooth row whose name matches a bonded device gets a "wearable" flag.
     */
    public final List addWearableFlags(List rows) {
        if (!rows.isEmpty()) {
            boolean hasBluetooth = false;
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                if (ValueEquality.areEqual(((Map) it.next()).get("kind"), "bluetooth")) {
                    hasBluetooth = true;
                    break;
                }
            }
            if (hasBluetooth) {
                Map flags;
                // Without BLUETOOTH_CONNECT on API 31 and later the flags stay empty, so the rows
                // are copied but none is tagged.
                if (android.os.Build.VERSION.SDK_INT >= 31 && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    flags = EmptyMaps.EMPTY;
                } else {
                    // Bonded device names and aliases mapped to whether the device is a wearable.
                    HashMap result = new HashMap();
                    try {
                        BluetoothManager manager = getSystemService(BluetoothManager.class);
                        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
                        if (adapter != null) {
                            for (BluetoothDevice device : adapter.getBondedDevices()) {
                                BluetoothClass deviceClass = device.getBluetoothClass();
                                if (deviceClass != null) {
                                    boolean isWearable = deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE;
                                    // Both name and alias become keys, the alias only from API 30;
                                    // with duplicate names the later device overwrites the earlier
                                    // one.
                                    String[] names = {device.getName(), android.os.Build.VERSION.SDK_INT >= 30 ? device.getAlias() : null};
                                    ArrayList discNames = ArrayUtils.toArrayList(names);
                                    Iterator it2 = discNames.iterator();
                                    while (it2.hasNext()) {
                                        String s = StringTrim.trim((String) it2.next()).toString();
                                        result.put(s, isWearable);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    flags = result;
                }
                // The output has the capacity of rows, because every row, tagged or not, is copied
                // across in order.
                ArrayList out = new ArrayList(CollectionCapacity.sizeOrDefault(rows, 10));
                Iterator it3 = rows.iterator();
                while (it3.hasNext()) {
                    Map raw = (Map) it3.next();
                    if (ValueEquality.areEqual(raw.get("kind"), "bluetooth")) {
                        Object nameObj = raw.get("name");
                        String s;
                        if (nameObj instanceof String) {
                            s = (String) nameObj;
                        } else {
                            s = null;
                        }
                        String key = s == null ? "" : StringTrim.trim(s).toString();
                        Boolean flag = (Boolean) flags.get(key);
                        if (flag == null) {
                            // Fall back to a bonded name contained in the route name.
                            Iterator it4 = flags.entrySet().iterator();
                            Map.Entry entry2 = null;
                            while (it4.hasNext()) {
                                Map.Entry entry = (Map.Entry) it4.next();
                                // An empty route name never matches; the first entry in HashMap
                                // order whose key the route name contains wins, e.g. route "Buds
                                // Pro (L)" matches bonded "Buds Pro".
                                if (key.length() > 0 && StringSearch.contains(key, (String) entry.getKey(), false)) {
                                    entry2 = entry;
                                    break;
                                }
                            }
                            if (entry2 != null) {
                                flag = (Boolean) entry2.getValue();
                            } else {
                                flag = null;
                            }
                        }
                        if (flag != null) {
                            if (raw.isEmpty()) {
                                raw = Collections.singletonMap("wearable", flag);
                            } else {
                                // A new LinkedHashMap keeps the key order of the row and leaves
                                // the input row untouched.
                                LinkedHashMap updated = new LinkedHashMap(raw);
                                updated.put("wearable", flag);
                                raw = updated;
                            }
                        }
                    }
                    out.add(raw);
                }
                return out;
            }
        }
        return rows;
    }

    /**
     * Startup order: splash handling, sound pool, notification channel, refresh rate, launch
     * intent, then a background DelayedTask.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            boolean added = false;
            try {
                // Any exception while installing the splash exit listener falls to the direct
                // finishStartup(null) call below.
                getSplashScreen().setOnExitAnimationListener(new ExitAnimationListener(this));
                added = true;
            } catch (Exception e) {
            }
            if (added) {
                // With the listener in place, a DelayedTask on mainHandler runs after 3000 ms;
                // finishStartup ignores every call after the first.
                this.mainHandler.postDelayed(new DelayedTask(this, 1), 3000L);
            } else {
                finishStartup(null);
            }
        } else {
            finishStartup(null);
        }
        // A failing SoundPoolHolder constructor leaves the field null, and onDestroy checks for
        // that.
        SoundPoolHolder pool = null;
        try {
            pool = new SoundPoolHolder(this);
        } catch (Exception e) {
        }
        this.soundPoolHolder = pool;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                AudioApi.prepareNotifications();
                // Creating a channel whose id already exists does not change its importance, so
                // later edits here do not reach devices that already have the channel.
                NotificationChannel channel = new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("New messages in your chats");
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
        }
        // Pick the highest refresh rate available at the current resolution.
        try {
            Display display = android.os.Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (display != null) {
                Display.Mode current = display.getMode();
                Display.Mode[] modes = display.getSupportedModes();
                Display.Mode best = current;
                for (Display.Mode mode : modes) {
                    // Only modes with the current physical size qualify, so the resolution never
                    // changes; e.g. 60, 90 and 120 Hz at the same size pick 120 Hz.
                    if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight() && mode.getRefreshRate() > best.getRefreshRate()) {
                        best = mode;
                    }
                }
                // The window attributes are written only when a faster mode exists.
                if (best.getModeId() != current.getModeId()) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.preferredDisplayModeId = best.getModeId();
                    getWindow().setAttributes(params);
                }
            }
        } catch (Exception e) {
        }
        // The bundle is null only on a first creation, so a recreated activity does not handle its
        // launch intent again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
        // DelayedTask(this, 0) runs on its own thread, off the main thread.
        new Thread(new DelayedTask(this, 0)).start();
    }

    /**
     * Stores the payload and answers every waiting ResultCallback with it, only on the first call.
     */
    public final void finishStartup(HashMap payload) {
        if (this.dispatched) {
            return;
        }
        this.dispatched = true;
        this.initialPayload = payload;
        Iterator it = this.pendingResults.iterator();
        while (it.hasNext()) {
            ((ResultCallback) it.next()).success(payload);
        }
        // Cleared after the loop, so no callback is answered twice.
        this.pendingResults.clear();
    }

    /**
     * Releases the sound pool, unregisters the audio listeners and clears the Callkit adapters
     * before super.onDestroy.
     */
    @Override
    public final void onDestroy() {
        SoundPoolHolder holder = this.soundPoolHolder;
        if (holder != null) {
            holder.pool.release();
        }
        this.soundPoolHolder = null;
        // The listeners of a connected call audio mode hold this activity, so they go with it.
        AudioManager audioManager = getAudioManager();
        // The communication listener is removed under the deviceCallback check, the same condition
        // under which setCallAudioMode registered both.
        if (audioManager != null && this.deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(this.deviceCallback);
            if (this.communicationDeviceListener != null) {
                audioManager.removeOnCommunicationDeviceChangedListener(this.communicationDeviceListener);
            }
        }
        this.deviceCallback = null;
        this.communicationDeviceListener = null;
        // These adapters hold this activity, so they are cleared here as setCallAudioMode(false)
        // does.
        CallkitConnection.Companion.setAudioListener(null);
        CallkitConnection.Companion.setRouteOutcome(null);
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the newest intent before it is handled.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles OPEN_CHAT and the SEND actions; each consumes the action by setting MAIN, so the
     * same intent is not handled a second time.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        boolean isOpenChat = ValueEquality.areEqual(action, "in.taldavio.app.OPEN_CHAT");
        if (isOpenChat) {
            long chatId = intent.getLongExtra("taldavio_chat", 0);
            // Consume the action so the intent is not handled again.
            intent.setAction("android.intent.action.MAIN");
            // A missing extra gives 0 and is dropped, but the action is still consumed.
            if (chatId > 0) {
                this.pendingLaunchData = Collections.singletonMap("open", chatId);
                // Notify the Dart side if the channel is already set up.
                try {
                    NamedChannel channel = this.shareChannel;
                    if (channel != null) {
                        // "shared" is sent without arguments, and the chat id stays in
                        // pendingLaunchData.
                        channel.invokeMethod("shared", null, null);
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        // Both SEND actions collect stream URIs, falling back to the ClipData items, then read
        // text, subject, shortcut id and MIME type.
        if (ValueEquality.areEqual(action, "android.intent.action.SEND") || ValueEquality.areEqual(action, "android.intent.action.SEND_MULTIPLE")) {
            ArrayList uris = new ArrayList();
            try {
                if (ValueEquality.areEqual(action, "android.intent.action.SEND")) {
                    Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                    if (uri != null) {
                        uris.add(uri);
                    }
                } else {
                    ArrayList<Uri> list = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (list != null) {
                        uris.addAll(list);
                    }
                }
                // Fall back to ClipData when no stream extra is present.
                ClipData clip = intent.getClipData();
                if (uris.isEmpty() && clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        if (uri != null) {
                            uris.add(uri);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
            String text = textExtra != null ? textExtra.toString() : null;
            String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
            String shareShortcut = intent.getStringExtra("android.intent.extra.shortcut.ID");
            String mime = intent.getType();
            // Consume the action so the intent is not handled again.
            intent.setAction("android.intent.action.MAIN");
            // The share is handed off on a new thread even with no URIs, so shares of only text or
            // a subject still go through.
            new Thread(new ShareRunnable(uris, this, mime, shareShortcut, text, subject, 1)).start();
        }
    }

}
