/*
 * Callbacks and settings the store install screen reads from its caller.
 */
package io.weldaria.store.install

import java.util.Locale

interface InstallListener {
    suspend fun onInstallCompleted(isSuccess: Boolean)
    fun getLocale(): Locale
    fun isMustInstall(): Boolean
    fun getPaymentPluginName(): String
}
