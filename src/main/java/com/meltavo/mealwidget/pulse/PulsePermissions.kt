package com.meltavo.mealwidget.pulse

import android.Manifest
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

/**
 * Centralized permission / capability checks.
 */
object PulsePermissions {

    // ---- Usage Access (special app access; must be opened in system Settings) ----
    @Suppress("DEPRECATION")
    fun usageAccess(context: Context): PermState {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return PermState.UNAVAILABLE

        // unsafeCheckOpNoThrow exists from API 29; use it there, fall back to checkOpNoThrow below.
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.packageName
            )
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.packageName
            )
        }

        return when (mode) {
            AppOpsManager.MODE_ALLOWED -> PermState.GRANTED
            // MODE_DEFAULT means app ops left the decision to the permission, so the granted
            // permission decides the result.
            AppOpsManager.MODE_DEFAULT ->
                // Resolve via the usage permission as a secondary signal.
                if (context.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
                ) PermState.GRANTED else PermState.DENIED
            else -> PermState.DENIED
        }
    }

    /** Intent to send the user to the system Usage Access settings screen. */
    fun usageAccessIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    // ---- Bluetooth ----
    /** State of Bluetooth as Pulse sees it. */
    fun bluetoothState(context: Context): BtState {
        // No Bluetooth hardware on the device.
        if (!hasBluetoothHardware(context)) return BtState.UNAVAILABLE
        // Only DENIED blocks here; NOT_REQUIRED below Android 12 falls through to the adapter
        // check.
        if (bluetoothPermission(context) == PermState.DENIED) return BtState.PERMISSION_REQUIRED
        val adapter = adapter(context) ?: return BtState.UNAVAILABLE
        // An enabled adapter reports UNKNOWN because connection state is not checked here.
        return if (adapter.isEnabled) BtState.UNKNOWN else BtState.DISABLED
    }

    /** True when the device reports the Bluetooth system feature. */
    fun hasBluetoothHardware(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }

    /** Runtime Bluetooth permission (Android 12+). Pre-12 needs no runtime permission. */
    fun bluetoothPermission(context: Context): PermState {
        if (!hasBluetoothHardware(context)) return PermState.UNAVAILABLE
        // Below API 31, BLUETOOTH_CONNECT does not exist, so no request is needed.
        if (Build.VERSION.SDK_INT < 31) return PermState.NOT_REQUIRED
        return if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        ) PermState.GRANTED else PermState.DENIED
    }

    /**
     * Runtime POST_NOTIFICATIONS permission (Android 13+). Pre-13 has no runtime gate, so this is
     * NOT_REQUIRED there.
     */
    fun notificationPermission(context: Context): PermState {
        if (Build.VERSION.SDK_INT < 33) return PermState.NOT_REQUIRED
        return if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) PermState.GRANTED else PermState.DENIED
    }

    /**
     * Returns null when the Bluetooth service or its adapter is absent.
     */
    fun adapter(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /** Runtime permissions that are currently denied, in request order. */
    fun runtimePermissionsToRequest(context: Context): Array<String> {
        val list = mutableListOf<String>()
        // Only DENIED entries are added, so UNAVAILABLE and NOT_REQUIRED are never requested.
        if (bluetoothPermission(context) == PermState.DENIED) {
            list += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (notificationPermission(context) == PermState.DENIED) {
            list += Manifest.permission.POST_NOTIFICATIONS
        }
        // An empty array means nothing needs requesting.
        return list.toTypedArray()
    }
}
