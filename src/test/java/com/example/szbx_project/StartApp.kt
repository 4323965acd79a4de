/*
 * Finds the launcher through the package's launch intent rather than naming it, and takes it
 * through Robolectric's create, start and resume. This way the classes that the manifest names are
 * the ones that run.
 */
package com.example.szbx_project

import android.app.Activity

import io.flutter.embedding.android.FlutterActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric (README: `mvn -q test -Dtest=StartApp`): Android makes the
 * manifest's Application, then the launcher activity, whose engine registers the channels; they
 * are printed one a line. Surefire's default run leaves this class out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        // Fails with NullPointerException when the manifest has no launcher activity.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        // A launcher that is not a FlutterActivity fails here with ClassCastException.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get() as FlutterActivity
        println("Application: ${application.javaClass.name}")
        println("Launcher activity: ${activity.javaClass.name}")
        activity.flutterEngine.dartExecutor.binaryMessenger.channels.forEach { println("Channel: $it") }
    }
}
