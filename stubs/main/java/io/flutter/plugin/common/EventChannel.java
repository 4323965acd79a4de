package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's EventChannel (stubs/; not served): a named stream on a BinaryMessenger.
 * When the Dart side listens, the StreamHandler gets the Dart side's EventSink.
 */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        // Flutter's EventChannel constructor registers nothing; here the name is listed at once.
        messenger.addChannel(name);
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
