/*
 * Robolectric tests of the installers, the package name picker and the url manager, some of them
 * against a local plugin server. Each installer call runs in a coroutine. Meanwhile a helper
 * builds the started screen, lets a test step press dialog buttons, and polls the main looper
 * until the call completes.
 */
package io.weldaria.plugin

import android.app.Activity
import android.content.DialogInterface.*
import android.content.pm.*
import android.os.Looper
import io.weldaria.install.core.data.dto.*
import io.weldaria.install.core.data.remote.ApiResponse
import io.weldaria.install.core.utils.UrlManager
import io.weldaria.install.ui.InstallActivity
import io.weldaria.store.install.GoogleInstallActivity
import io.weldaria.stubs.PluginServer
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InstallerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Port 0 takes a free port, which is read back from the server's address; the folder's 7.apk
     * makes the server report version 7.
     */
    private fun pluginServer(force: Boolean = false) = PluginServer.start(0, Files.createTempDirectory("apks").toFile().apply {
        File(this, "7.apk").writeText("plugin apk 7")
    }, force)

    // Port 1: nothing listens there.
    private fun environment(port: Int = 1) =
        DataEnvironments("http://localhost:$port/", "io.weldaria.pay", "io.weldaria.pay.old")

    private fun installPackage(name: String = "io.weldaria.pay") =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; longVersionCode = 5 })

    private fun weldariaInstaller(environment: DataEnvironments = environment()) =
        WeldariaInstaller(app, Locale.US, environment, UIConfiguration(), "1.0", "install-info")

    private fun await(condition: () -> Boolean) {
        // Up to 500 polls run 10 ms apart, each running the main-looper tasks, so about five
        // seconds without the condition fails the test.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail()
    }

    private fun <T : Activity> install(installer: suspend () -> Boolean, screen: Class<T>, user: (ActivityController<T>) -> Unit): Boolean {
        // Unconfined starts the installer on this thread at once, up to its first suspension,
        // before the started screen is fetched.
        val result = CoroutineScope(Dispatchers.Unconfined).async { installer() }
        user(Robolectric.buildActivity(screen, shadowOf(app).nextStartedActivity).setup())
        await { result.isCompleted }
        return runBlocking { result.await() }
    }

    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The only test to serve the force flag: the singleton keeps it.
    @Test
    fun invokeRecordsTheServersForceUpdateFlag() {
        installPackage()
        weldariaInstaller()
        // With nothing listening on port 1, the flag must still be false after this half-second
        // wait.
        Thread.sleep(500)
        assertFalse(WeldariaInstaller.isUpdatRequired())
        weldariaInstaller(environment(pluginServer(force = true).address.port))
        // The second installer's server serves is_force_update true, so the flag must turn true
        // within the polling limit.
        await { WeldariaInstaller.isUpdatRequired() }
    }

    @Test
    fun installIsRequiredWhileThePluginIsAbsent() {
        weldariaInstaller()
        assertTrue(WeldariaInstaller.isInstallRequired())
        installPackage()
        assertFalse(WeldariaInstaller.isInstallRequired())
    }

    @Test
    fun sdkOfTheTestsIsSupported() = assertTrue(WeldariaInstaller.isSupportedSdk())

    @Test
    fun legacyPluginNameIsPickedOnlyWhileItIsInstalled() {
        assertEquals("io.weldaria.pay", backwardSupportPluginPackageName(environment(), app))
        installPackage("io.weldaria.pay.old")
        assertEquals("io.weldaria.pay.old", backwardSupportPluginPackageName(environment(), app))
    }

    @Test
    fun urlManagerAnswersWithTheKeptInstallInfoWhenTheServerIsDown() = runBlocking {
        val server = pluginServer()
        weldariaInstaller(environment(server.address.port))
        // A separate preferences file keeps this manager's kept copy apart from the install
        // screen's.
        val urlManager = UrlManager(app.getSharedPreferences("test", 0), WeldariaInstaller.serviceApi, "install-info")
        val fresh = urlManager.getInstallUrl()
        assertTrue(fresh is ApiResponse.Success)
        // With the server stopped, the second fetch fails, so equality shows the kept copy came
        // back.
        server.stop(0)
        assertEquals(fresh, urlManager.getInstallUrl())
    }

    @Test
    fun installWritesTheServedApkIntoASessionAndReturnsItsStatusOrFalse() {
        weldariaInstaller()
        // Against port 1 with fresh preferences there is no install info, so accepting still ends
        // with false.
        assertFalse(install(WeldariaInstaller::install, InstallActivity::class.java) { press(BUTTON_POSITIVE) })
        weldariaInstaller(environment(pluginServer().address.port))
        assertFalse(install(WeldariaInstaller::install, InstallActivity::class.java) { press(BUTTON_NEGATIVE) })
        assertTrue(install(WeldariaInstaller::install, InstallActivity::class.java) { screen ->
            press(BUTTON_POSITIVE)
            await { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals("io.weldaria.pay", app.packageManager.packageInstaller.allSessions.single().appPackageName)
            assertEquals("plugin apk 7", File(app.cacheDir, "plugin.apk").readText())
            val status = shadowOf(app).nextStartedActivity
            // Sending the recorded intent back with a success status reaches onNewIntent, which
            // ends the screen with true.
            screen.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        })
    }

    @Test
    fun storeInstallOpensThePluginsPlayPageAndReturnsWhetherItGotInstalled() {
        StoreInstaller(app, Locale.US, environment(), UIConfiguration(), "1.0")
        assertFalse(install(StoreInstaller::install, GoogleInstallActivity::class.java) { press(BUTTON_NEGATIVE) })
        assertTrue(install(StoreInstaller::install, GoogleInstallActivity::class.java) { screen ->
            press(BUTTON_POSITIVE)
            assertEquals("market://details?id=io.weldaria.pay", shadowOf(app).nextStartedActivity.dataString)
            installPackage()
            // Once the package exists, a pause and resume runs onResume after the store was
            // opened, so the call is expected to end with true.
            screen.pause().resume()
        })
        // With the plugin left installed, the call is expected to return true with no button
        // pressed.
        assertTrue(install(StoreInstaller::install, GoogleInstallActivity::class.java) {})
    }
}
