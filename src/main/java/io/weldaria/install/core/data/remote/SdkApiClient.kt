/*
 * Runs the plugin server's HTTP requests on the IO dispatcher and wraps each outcome in a success
 * or error result. One helper sends the package and version headers and hands the response body to
 * a reader. One reader parses install info from JSON; the other saves the body to plugin.apk in
 * the cache folder, replacing the last download.
 */
package io.weldaria.install.core.data.remote

import android.content.Context
import io.weldaria.install.core.data.dto.InstallInfo
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

sealed class ApiResponse<out T> {
    data class Success<T>(val items: T) : ApiResponse<T>()
    data class Error(val message: String) : ApiResponse<Nothing>()
}

interface ServiceApi {
    suspend fun getInstallInfo(path: String): ApiResponse<InstallInfo>
    suspend fun downloadApk(url: String): ApiResponse<File>
}

class SdkApiClient(
    private val context: Context,
    private val packageName: String,
    private val serverUrl: String,
    private val versionName: String
) : ServiceApi {

    private suspend fun <T> call(spec: String, read: (InputStream) -> T): ApiResponse<T> = withContext(Dispatchers.IO) {
        try {
            val connection = URL(URL(serverUrl), spec).openConnection() as HttpURLConnection
            connection.setRequestProperty("X-Package-Name", packageName)
            connection.setRequestProperty("X-Version-Name", versionName)
            if (connection.responseCode !in 200..299) ApiResponse.Error("HTTP ${connection.responseCode}")
            else ApiResponse.Success(connection.inputStream.use(read))
        } catch (e: Exception) {
            // Any exception, including a JSON body missing a key, becomes an Error holding the
            // exception's text.
            ApiResponse.Error(e.toString())
        }
    }

    override suspend fun getInstallInfo(path: String) = call(path) {
        val json = JSONObject(it.reader().readText())
        InstallInfo(json.getLong("version"), json.getBoolean("is_force_update"), json.getString("url"))
    }

    override suspend fun downloadApk(url: String) = call(url) { input ->
        File(context.cacheDir, "plugin.apk").also { file -> file.outputStream().use { input.copyTo(it) } }
    }
}
