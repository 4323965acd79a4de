/*
 * Checks a set of runtime permissions at once.
 */
package util

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

object MediaUtils {
    /** True when every permission in the list is granted. */
    fun hasPermissions(context: Context, permissions: List<String>) = permissions.all {
        // An empty list gives true, because all() holds when there are no elements.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
