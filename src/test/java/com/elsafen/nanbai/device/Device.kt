package com.elsafen.nanbai.device

import android.app.Activity
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun grant(vararg perms: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*perms)

/** The user answers the last permission request of [activity]; returns its request code. */
fun answerPermissions(activity: Activity, allow: Boolean): Int {
    val request = shadowOf(activity).lastRequestedPermission
    val perms = request.requestedPermissions
    if (allow) grant(*perms)
    activity.onRequestPermissionsResult(request.requestCode, perms,
            IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    return request.requestCode and 0xffff
}
