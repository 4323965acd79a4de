package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodChannel (stubs/; not served): a named channel on a BinaryMessenger.
 * Its handler answers the Dart side's calls; invokeMethod sends a call to the Dart side.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        messenger.addChannel(name);
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /**
     * Flutter's class also offers an overload taking a Result for the Dart side's reply; here no
     * reply comes back.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
