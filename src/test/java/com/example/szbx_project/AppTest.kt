/*
 * Starts MainActivity under Robolectric before each test and talks to it through Dart. The tests
 * call channel methods and expect the lists from received to fill with (method, argument) pairs.
 * System state is changed through shadows for notifications, permissions and call state. Each test
 * checks both the direct answers and the later calls back to Dart.
 */
package com.example.szbx_project

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1-4: the start, notification settings, the phone-state permission and the call state. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    @Before
    fun start() {
        // setup() runs the activity through create, start and resume, so its channels exist before
        // each test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(activity)
    }

    @Test
    fun startRegistersEveryChannel() {
        assertTrue(RuntimeEnvironment.getApplication() is SimpleApp)
        // The names and their order must match exactly.
        assertEquals(
            listOf(
                "notification", "phoneStateControl", "phoneState", "com.bh.aimeng.UploadFileEventChannel",
                "com.bh.aimeng.UploadFileMethodChannel", "com.bh.aimeng.AudioProgressEventChannel"
            ),
            activity.flutterEngine.dartExecutor.binaryMessenger.channels
        )
    }

    @Test
    fun notificationStateIsAnsweredAndRefreshedAfterTheSettings() {
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val refresh = dart.received("notification")
        notifications.setNotificationsEnabled(false)
        // The answer follows the shadow's current setting.
        assertEquals(false, dart.call("notification", "areNotificationEnabled").value)

        notifications.setNotificationsEnabled(true)
        assertEquals(true, dart.call("notification", "toNotificationSetting").value)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.intent.action)
        assertEquals(activity.packageName, settings.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The request code must match the one PermissionUtil uses.
        assertEquals(4104, settings.requestCode)

        notifications.setNotificationsEnabled(false)
        // Notifications are switched off before the return, so refreshButton must carry the state
        // read after the settings. The refresh is expected even with RESULT_CANCELED.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("refreshButton" to false), refresh)
    }

    @Test
    fun phoneStatePermissionIsAskedAndTheAnswerSent() {
        val finish = dart.received("phoneStateControl")
        // Robolectric grants no permission until told to, so the first check is false.
        assertEquals(false, dart.call("phoneStateControl", "hasPhoneStatePermission").value)
        // The request is answered at once with an empty string, and the outcome comes later as
        // requestFinish.
        assertEquals("", dart.call("phoneStateControl", "requestPermission").value)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(4105, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The grant is made first, so requestFinish must report true.
        activity.onRequestPermissionsResult(4105, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("requestFinish" to true), finish)
    }

    @Test
    fun ringingPausesAndIdleContinuesThroughListenerAndReceiver() {
        val calls = dart.received("phoneState")
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Each state is set and also broadcast, so the expected list has each call twice: once
        // from the call-state listener and once from the PHONE_STATE receiver.
        for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE)) {
            telephony.setCallState(state)
            activity.sendBroadcast(Intent("android.intent.action.PHONE_STATE"))
            // idle() runs the work posted to the main looper before the next state is set.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("pausePlay", "pausePlay", "continuePlay", "continuePlay"), calls.map { it.first })
    }
}
