package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for the Flutter host's FlutterActivity (stubs/; the Flutter engine is not served): an
 * Activity that makes a FlutterEngine in onCreate and hands it to configureFlutterEngine, where the
 * app registers its channels. Whoever plays the Dart side reaches them through
 * getFlutterEngine().getDartExecutor().getBinaryMessenger().
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter's FlutterActivity also sets a FlutterView as its content here; this stub sets
        // none, so the window stays empty.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * The host would register its generated plugins here; this one has none, so the app's override
     * registers every channel.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }
}
