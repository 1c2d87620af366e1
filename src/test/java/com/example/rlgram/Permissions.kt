package com.example.rlgram

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/**
 * Grants the permission request [activity] has in flight as the system does when the user allows it:
 * the permissions become granted and the answer comes back through the request's activity result.
 * Returns the permissions that were asked for.
 */
fun grantPendingPermissions(activity: Activity): List<String> {
    val request = shadowOf(activity).nextStartedActivityForResult
    val names = request.intent.getStringArrayExtra(NAMES)!!
    shadowOf(activity.application).grantPermissions(*names)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size)))
    return names.toList()
}
