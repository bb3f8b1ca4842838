/*
 * Fetches install info and keeps each successful answer in shared preferences, so a later failed
 * fetch can answer with the kept copy instead.
 */
package io.weldaria.install.core.utils

import android.content.SharedPreferences
import io.weldaria.install.core.data.dto.InstallInfo
import io.weldaria.install.core.data.remote.ApiResponse
import io.weldaria.install.core.data.remote.ServiceApi

class UrlManager(
    private val sharedPreferences: SharedPreferences,
    private val serviceApi: ServiceApi,
    private val installUrlPath: String
) {
    suspend fun getInstallUrl(): ApiResponse<InstallInfo> = with(sharedPreferences) {
        val response = serviceApi.getInstallInfo(installUrlPath)
        if (response is ApiResponse.Success) {
            val info = response.items
            edit().putLong("version", info.version).putBoolean("force", info.is_force_update).putString("url", info.url).apply()
            return response
        }
        // With no kept url, the server's error is returned; a missing version or flag reads as -1
        // and false.
        val url = getString("url", null) ?: return response
        ApiResponse.Success(InstallInfo(getLong("version", -1), getBoolean("force", false), url))
    }
}
