/*
 * Lets tests play the Dart end of the app's channels through the activity's messenger. call
 * returns a Reply that records how the native side answered, listen hands an Events sink to the
 * channel's stream handler, and received collects the native side's invokeMethod calls. waitUntil
 * gives both the main looper and other threads time until a condition holds.
 */
package com.example.szbx_project

import android.os.Looper

import java.time.Duration

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/** Plays the Dart side on an activity's Flutter stand-in, passing what Flutter's codec would give. */
class Dart(activity: FlutterActivity) {
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    fun call(channel: String, method: String, arguments: Any? = null) =
        Reply().also { messenger.invokeFromDart(channel, method, arguments, it) }

    fun listen(channel: String) = Events().also { messenger.listenFromDart(channel, null, it) }

    /** What the native side sends on the channel with invokeMethod, as (method, arguments). */
    fun received(channel: String) = mutableListOf<Pair<String, Any?>>().also { calls ->
        messenger.setDartReceiver(channel) { call: MethodCall -> calls.add(call.method to call.arguments) }
    }
}

class Reply : MethodChannel.Result {
    /**
     * error and notImplemented set this too, so answered alone does not tell success from failure;
     * after a failure, error holds the code.
     */
    var answered = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        error = errorCode
    }

    override fun notImplemented() = error("notImplemented", null, null)
}

class Events : EventChannel.EventSink {
    val events = mutableListOf<Map<*, *>>()

    override fun success(event: Any?) {
        // An event that is not a map fails here with ClassCastException.
        events.add(event as Map<*, *>)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        throw AssertionError("event error $errorCode")
    }

    override fun endOfStream() {
    }
}

/** Lets the main looper and its clock run, as between a person's steps, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // The 10 s deadline is wall-clock time, not the looper's clock.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // idleFor only runs the main looper, so the real sleep gives other threads time to finish
        // and post their results.
        Thread.sleep(10)
    }
}
