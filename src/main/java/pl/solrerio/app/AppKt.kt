/*
 * Notification-permission check: true below API 33, otherwise true only if POST_NOTIFICATIONS is
 * granted.
 */
@file:JvmName("AppKt")

package pl.solrerio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun canNotify(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 33 || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
