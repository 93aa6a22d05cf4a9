/*
 * Base activity that creates a Flutter engine in onCreate and then calls setUpChannels with it,
 * which subclasses can override to add their channels.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.embedding.engine.FlutterEngine;

/** Starts the Flutter engine and attaches the plugins to it. */
public class EngineActivity extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        setUpChannels(flutterEngine);
    }

    public void setUpChannels(FlutterEngine flutterEngine) {
        // Sets the WebRTC plugin's shared AudioSwitchManager instance to one bound to this
        // activity, so setUpChannels must run before that plugin is used.
        AudioSwitchManager.instance = new AudioSwitchManager(this);
    }
}
