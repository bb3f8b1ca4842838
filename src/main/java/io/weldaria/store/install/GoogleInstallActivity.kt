/*
 * Sends the user to the plugin's store page instead of installing it. When no install is required,
 * it reports true at once. Otherwise accepting opens the store, and the return to this screen
 * reports true only if the listener then says no install is required.
 */
package io.weldaria.store.install

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import io.weldaria.install.R
import io.weldaria.install.core.data.dto.DataEnvironments
import io.weldaria.install.core.data.dto.UIConfiguration
import io.weldaria.install.ui.PluginDialogActivity

internal class GoogleInstallActivity : PluginDialogActivity() {

    /**
     * Keeps onResume from ending the screen on its first resume, before the store was opened.
     */
    private var storeOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!listener.isMustInstall()) return end(true)
        showDialog(listener.getLocale(), R.string.store_message) {
            storeOpened = true
            val page = "details?id=" + listener.getPaymentPluginName()
            try {
                // Without an app that handles market links, the web store page opens instead.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$page")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$page")))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (storeOpened) end(!listener.isMustInstall())
    }

    override suspend fun report(result: Boolean) = listener.onInstallCompleted(result)

    companion object {
        private lateinit var listener: InstallListener

        fun startActivity(
            context: Context, dataEnvironment: DataEnvironments, uiConfiguration: UIConfiguration,
            versionName: String, listener: InstallListener
        ) {
            this.listener = listener
            start(context, GoogleInstallActivity::class.java, uiConfiguration, versionName)
        }
    }
}
