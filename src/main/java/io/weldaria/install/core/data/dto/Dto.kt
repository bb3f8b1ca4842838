/*
 * Value types for the server address, plugin package names, dialog theme and served install info,
 * plus a picker for the plugin package name.
 */
package io.weldaria.install.core.data.dto

import android.content.Context
import android.content.pm.PackageManager

data class DataEnvironments(val serverUrl: String, val pluginPackageName: String, val legacyPluginPackageName: String)

// 0: the app theme's alert dialog theme.
data class UIConfiguration(val dialogTheme: Int = 0)

data class InstallInfo(val version: Long, val is_force_update: Boolean, val url: String)

/**
 * The legacy name comes back only when its package is found; the NameNotFoundException for an
 * absent package gives the current name.
 */
fun backwardSupportPluginPackageName(dataEnvironment: DataEnvironments, context: Context): String = try {
    context.packageManager.getPackageInfo(dataEnvironment.legacyPluginPackageName, 0)
    dataEnvironment.legacyPluginPackageName
} catch (e: PackageManager.NameNotFoundException) {
    dataEnvironment.pluginPackageName
}
