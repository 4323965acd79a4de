/*
 * Sends the user to the app's notification settings and reads whether its notifications are turned
 * on.
 */
package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

object PermissionUtil {
    /** Opens the app's notification settings; MainActivity gets the return as request 4104. */
    fun toNotificationChannelSetting(activity: Activity) {
        // EXTRA_APP_PACKAGE opens this app's page rather than a general list.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        activity.startActivityForResult(intent, 4104)
    }

    fun areNotificationEnabled(context: Context) =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
