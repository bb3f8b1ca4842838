/*
 * Shows the install dialogs and installs the plugin APK directly. The base class builds a dialog
 * in the listener's locale and reports one result. When the user accepts, the install screen
 * fetches install info, downloads the APK, writes it into a package installer session and commits
 * it, and the installer's status comes back to end the screen. The listener and install path live
 * in static fields that startActivity sets before the screen starts.
 */
package io.weldaria.install.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageInstaller.SessionParams
import android.content.res.Configuration
import android.os.Bundle
import io.weldaria.install.R
import io.weldaria.install.core.data.dto.DataEnvironments
import io.weldaria.install.core.data.dto.UIConfiguration
import io.weldaria.install.core.data.remote.ApiResponse
import io.weldaria.install.core.listener.InstallListener
import io.weldaria.install.core.utils.UrlManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The install screens' dialog, and their ending once with a result.
internal abstract class PluginDialogActivity : Activity() {

    /**
     * Lets only the first of back, cancel, the negative button or an installer status report a
     * result.
     */
    private var ended = false

    protected abstract suspend fun report(result: Boolean)

    protected fun showDialog(locale: Locale, message: Int, onInstall: () -> Unit) {
        // A copy of the configuration, set to the given locale, supplies the dialog strings and
        // leaves the activity's own resources unchanged.
        val texts = createConfigurationContext(Configuration(resources.configuration).apply { setLocale(locale) }).resources
        AlertDialog.Builder(this, intent.getIntExtra("theme", 0))
            .setMessage(texts.getString(message, intent.getStringExtra("version")))
            .setPositiveButton(texts.getString(R.string.install)) { _, _ -> onInstall() }
            .setNegativeButton(texts.getString(R.string.cancel)) { _, _ -> end(false) }
            .setOnCancelListener { end(false) }
            .show()
    }

    override fun onBackPressed() = end(false)

    protected fun end(result: Boolean) {
        if (ended) return
        ended = true
        // report suspends, so it runs in its own coroutine while the activity finishes without
        // waiting for it.
        CoroutineScope(Dispatchers.Default).launch { report(result) }
        finish()
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
         * start the screen.
         */
        fun start(context: Context, screen: Class<*>, uiConfiguration: UIConfiguration, version: String) =
            context.startActivity(Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("theme", uiConfiguration.dialogTheme).putExtra("version", version))
    }
}

internal class InstallActivity : PluginDialogActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = if (listener.isMustInstall) R.string.install_message else R.string.update_message
        showDialog(listener.locale, message) { CoroutineScope(Dispatchers.IO).launch { install() } }
    }

    private suspend fun install() {
        val preferences = getSharedPreferences("weldaria-sdk-shared-preferences", MODE_PRIVATE)
        // A failed fetch still yields info kept by an earlier fetch in these preferences.
        val info = UrlManager(preferences, listener.serviceApi, installUrlPath).getInstallUrl()
        val apk = (info as? ApiResponse.Success)?.let { listener.serviceApi.downloadApk(it.items.url) }
        // A failed fetch or download ends the screen with false, posted to the UI thread.
        if (apk !is ApiResponse.Success) return runOnUiThread { end(false) }
        val params = SessionParams(SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(listener.paymentPluginName)
        // The APK is streamed into the session as plugin.apk, and the session is closed once it is
        // committed.
        packageManager.packageInstaller.run { openSession(createSession(params)) }.use { session ->
            session.openWrite("plugin.apk", 0, -1).use { out -> apk.items.inputStream().use { it.copyTo(out) } }
            // The installer's status comes back to onNewIntent.
            session.commit(PendingIntent.getActivity(this, 0, Intent(this, javaClass), PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing status reads as failure. A pending user action shows the system confirmation
        // and keeps the screen open for the next status.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT))
        else end(status == PackageInstaller.STATUS_SUCCESS)
    }

    override suspend fun report(result: Boolean) = listener.onInstallCompleted(result)

    companion object {
        // Both are lateinit, so creating the screen before startActivity has set them throws.
        private lateinit var listener: InstallListener
        private lateinit var installUrlPath: String

        // An Intent can't carry the listener.
        fun startActivity(
            context: Context, dataEnvironment: DataEnvironments, uiConfiguration: UIConfiguration,
            installListener: InstallListener, pluginVersion: String, installUrlPath: String
        ) {
            listener = installListener
            this.installUrlPath = installUrlPath
            start(context, InstallActivity::class.java, uiConfiguration, pluginVersion)
        }
    }
}
