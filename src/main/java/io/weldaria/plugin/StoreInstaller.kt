package io.weldaria.plugin

import android.app.Application
import android.content.pm.PackageManager
import io.weldaria.install.core.data.dto.DataEnvironments
import io.weldaria.install.core.data.dto.UIConfiguration
import io.weldaria.install.core.data.dto.backwardSupportPluginPackageName
import io.weldaria.store.install.GoogleInstallActivity
import io.weldaria.store.install.InstallListener
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Shared singleton state: invoke() must run before install() or any paymentPlugin use, because
 * reading an unset lateinit field throws UninitializedPropertyAccessException.
 */
internal object StoreInstaller {

    private lateinit var _context: Application
    private lateinit var _locale: Locale
    private lateinit var _dataEnvironment: DataEnvironments
    private lateinit var _uiConfiguration: UIConfiguration
    private lateinit var _versionName: String


    // Resolved on first use, after invoke() has set the environment and context.
    val paymentPlugin by lazy { backwardSupportPluginPackageName(_dataEnvironment, _context) }

    /**
     * Stores the settings that install() and its listener read later. paymentPlugin is cached on
     * first read, so calling this again with another environment leaves an already resolved name
     * unchanged.
     */
    operator fun invoke(
        context: Application,
        locale: Locale,
        dataEnvironment: DataEnvironments,
        uiConfiguration: UIConfiguration,
        versionName: String,
    ) {

        this._context = context
        this._versionName = versionName
        this._locale = locale
        this._uiConfiguration = uiConfiguration
        this._dataEnvironment = dataEnvironment
    }

    /**
     * Function to verify if the payment plugin package is installed on the device.
     */
    private fun isPackageExist(): Boolean {
        return try {
            // Only whether the lookup succeeds matters; flags 0 requests no extra package details.
            _context.packageManager.getPackageInfo(paymentPlugin, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Function used to open installation Google Play UI dialog for user.
     */
    suspend fun install(): Boolean {

        // Rendezvous channel: the listener's send suspends until install() receives the value,
        // which is how the callback result returns to this coroutine.
        val isInstalled = Channel<Boolean>()

        GoogleInstallActivity.startActivity(_context, _dataEnvironment, _uiConfiguration, _versionName, object : InstallListener {

            override suspend fun onInstallCompleted(isSuccess: Boolean) {
                isInstalled.send(isSuccess)
            }

            override fun getLocale(): Locale {
                return _locale
            }

            // True only when the plugin package is not on the device.
            override fun isMustInstall(): Boolean {
                return !this@StoreInstaller.isPackageExist()
            }

            override fun getPaymentPluginName(): String {
                return this@StoreInstaller.paymentPlugin
            }


        })

        // Suspends until the first completion result arrives, then returns it.
        return isInstalled.receiveAsFlow().first()

    }
}
