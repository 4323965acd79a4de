package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for the Flutter engine's DartExecutor (stubs/; not served): holds the messenger. */
public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
