/*
 * Prepares and runs the installation of a payment plugin package. Calling the object through
 * invoke stores the context, locale, environment and UI settings, resolves the plugin package name
 * and builds the API client. It then fetches install info on an IO coroutine and records the
 * remote version and force-update flag when the answer arrives. install reads the lateinit fields
 * that invoke sets, so invoke must run first. install opens the install screen and suspends until
 * its listener reports a result through a channel.
 */
package io.weldaria.plugin

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.annotation.RequiresApi
import io.weldaria.install.core.data.dto.DataEnvironments
import io.weldaria.install.core.data.dto.UIConfiguration
import io.weldaria.install.core.data.dto.backwardSupportPluginPackageName
import io.weldaria.install.core.data.remote.ApiResponse
import io.weldaria.install.core.data.remote.SdkApiClient
import io.weldaria.install.core.data.remote.ServiceApi
import io.weldaria.install.core.listener.InstallListener
import io.weldaria.install.core.utils.UrlManager
import io.weldaria.install.ui.InstallActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

object WeldariaInstaller {
    /**
     * Set by invoke and also handed to the install screen through the listener built in install.
     */
    internal lateinit var serviceApi: ServiceApi

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    // Variables to store the plugin info
    private lateinit var _context: Application
    internal lateinit var paymentPlugin: String
    private lateinit var _dataEnvironment: DataEnvironments
    private lateinit var _versionName: String
    private lateinit var _installUrlPath: String
    private lateinit var _uiConfiguration: UIConfiguration
    internal lateinit var _locale: Locale

    /**
     * Holds -1 until the install-info request succeeds.
     */
    private var remotePluginVersion: Long = -1

    private fun getPluginPackage() = try {
        _context.packageManager.getPackageInfo(this.paymentPlugin, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Uses longVersionCode on API 28 and above and the int versionCode below that. A missing
     * package maps to -1, so an absent plugin compares lower than any non-negative remote version.
     */
    internal fun getInstalledPluginVersion(): Long = this.getPluginPackage()?.let { packageInfo ->
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
            else -> packageInfo.versionCode.toLong()
        }
    } ?: -1

    @Volatile private var isUpdateNeeded: Boolean = false

    /**
     * Stays false until the remote response arrives, so a read made right after invoke can still
     * see false.
     */
    @Volatile private var isForceUpdate: Boolean = false


    operator fun invoke(
        context: Application,
        locale: Locale,
        dataEnvironment: DataEnvironments,
        uiConfiguration: UIConfiguration,
        versionName: String,
        installUrlPath: String
    ) {
        _context = context
        _versionName = versionName
        _installUrlPath = installUrlPath
        _locale = locale
        _uiConfiguration = uiConfiguration
        _dataEnvironment = dataEnvironment
        // Must be set before anything queries the package manager, because getPluginPackage and
        // isPackageExist look up this name.
        paymentPlugin = backwardSupportPluginPackageName(dataEnvironment, _context)
        serviceApi = SdkApiClient(
            _context,
            _context.packageName,
            dataEnvironment.serverUrl,
            _versionName
        )
        val sharedPreferences = this.getSharedPreferences()
        val urlManager = UrlManager(sharedPreferences, serviceApi, _installUrlPath)
        // The request starts at once on the IO scope and the launched block below awaits it, so
        // invoke returns without waiting for the network.
        val deferredPackageResponse = scope.async { urlManager.getInstallUrl() }

        scope.launch {
            val packageResponse = deferredPackageResponse.await()

            // On any non-success response, the remote version and both flags keep their previous
            // values.
            if (packageResponse is ApiResponse.Success) {
                val installInfo = packageResponse.items
                remotePluginVersion = installInfo.version
                // For example, installed version 5 against remote 7 sets the flag, and a missing
                // plugin gives -1 < 7, which sets it too.
                isUpdateNeeded = getInstalledPluginVersion() < remotePluginVersion
                isForceUpdate = installInfo.is_force_update
            }
        }
    }

    private fun getSharedPreferences(): SharedPreferences = this._context.getSharedPreferences(
        "weldaria-sdk-shared-preferences", Context.MODE_PRIVATE
    )

    private fun isPackageExist(): Boolean = try {
        _context.packageManager.getPackageInfo(this.paymentPlugin, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // Check if the SDK is supported
    @SuppressLint("ObsoleteSdkInt")
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    fun isSupportedSdk() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    // Check if the payment plugin still has to be installed
    fun isInstallRequired() = this.isPackageExist().not()


    /**
     * Returns only the server's force-update flag, not the result of the version comparison.
     */
    fun isUpdatRequired() = isForceUpdate


    // Start the installation activity
    // and return whether the installation succeeded.
    @SuppressLint("ObsoleteSdkInt")
    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun install(): Boolean {
        // The channel has no buffer, so send in onInstallCompleted suspends until the first() call
        // below receives the value.
        val isInstalled = Channel<Boolean>()
        InstallActivity.startActivity(
            context = this._context,
            dataEnvironment = this._dataEnvironment,
            uiConfiguration = this._uiConfiguration,
            installListener = object : InstallListener {
                override val locale: Locale get() = this@WeldariaInstaller._locale
                // Evaluated on every read, so it reflects whether the package exists at that
                // moment.
                override val isMustInstall: Boolean get() = this@WeldariaInstaller.isInstallRequired()
                override val paymentPluginName: String get() = this@WeldariaInstaller.paymentPlugin
                override val serviceApi: ServiceApi get() = this@WeldariaInstaller.serviceApi
                override suspend fun onInstallCompleted(isSuccess: Boolean) {
                    isInstalled.send(isSuccess)
                }
            },
            pluginVersion = this._versionName,
            installUrlPath = this._installUrlPath
        )
        // Suspends the caller until the listener reports its first result.
        val isAppInstalled = isInstalled.receiveAsFlow().first()
        // A successful install clears the update flag that was set from the version comparison in
        // invoke.
        if (isAppInstalled) isUpdateNeeded = false
        return isAppInstalled
    }
}
