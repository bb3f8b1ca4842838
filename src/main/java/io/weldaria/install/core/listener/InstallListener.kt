/*
 * Settings and callbacks an install screen takes from its caller, including the server API and the
 * completion report.
 */
package io.weldaria.install.core.listener

import io.weldaria.install.core.data.remote.ServiceApi
import java.util.Locale

interface InstallListener {
    val locale: Locale
    val isMustInstall: Boolean
    val paymentPluginName: String
    val serviceApi: ServiceApi
    suspend fun onInstallCompleted(isSuccess: Boolean)
}
