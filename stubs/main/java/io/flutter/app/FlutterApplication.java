package io.flutter.app;

import android.app.Application;

/**
 * Stand-in for the Flutter host's FlutterApplication (stubs/; the Flutter engine is not served):
 * a plain Application, as no Dart VM is started here.
 */
public class FlutterApplication extends Application {
}
