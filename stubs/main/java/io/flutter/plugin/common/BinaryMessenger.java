package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for Flutter's BinaryMessenger (stubs/; not served). There is no codec and no Dart VM:
 * the native side's handlers are kept by channel name, and whoever plays the Dart side calls them
 * with the plain objects that Flutter's standard codec would hand over (HashMap, ArrayList,
 * Integer, Double, String, Boolean). Everything runs on the caller's thread, as Flutter's platform
 * thread is the main thread.
 */
public class BinaryMessenger {
    private final Set<String> channels = new LinkedHashSet<>();
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartReceivers = new HashMap<>();

    void addChannel(String channel) {
        channels.add(channel);
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** A native invokeMethod; it is dropped when the Dart side has no receiver on that channel. */
    void sendToDart(String channel, MethodCall call) {
        Consumer<MethodCall> receiver = dartReceivers.get(channel);
        if (receiver != null) {
            receiver.accept(call);
        }
    }

    /** The channels that the native side opened, in order. */
    public List<String> getChannels() {
        // Flutter's BinaryMessenger has no such list; this one keeps each channel once, in the
        // order the channels were created.
        return new ArrayList<>(channels);
    }

    /** The Dart side calls a method; with no handler on the channel it is not implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side listens on an event channel with its own sink. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        // A repeated listen calls onListen again with no onCancel first, unlike Flutter's
        // EventChannel, which cancels the earlier stream.
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    /** The Dart side receives what the native side sends on a channel with invokeMethod. */
    public void setDartReceiver(String channel, Consumer<MethodCall> receiver) {
        dartReceivers.put(channel, receiver);
    }
}
