/*
 * checkForUpdate asks the backend for the latest version and keeps it only when it is newer than
 * APP_VERSION_CODE. The other functions supply the dialog's title, text and buttons for a caller
 * that holds that result.
 */
package com.seltetix.agent.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.seltetix.agent.data.remote.ApiClient
import com.seltetix.agent.data.remote.AppVersionInfo

/**
 * This app's own version code; it must equal android:versionCode in AndroidManifest.xml.
 */
internal const val APP_VERSION_CODE = 1

/**
 * Returns the latest version only when it is newer than this app. Any failure gives null, so the
 * start goes on without a dialog.
 */
suspend fun checkForUpdate(): AppVersionInfo? = runCatching {
    val resp = ApiClient.apiService.getAppVersion()
    // Example: versionCode 2 with success true gives the info; versionCode 1, success false or
    // missing data gives null.
    resp.data?.takeIf { resp.success && it.versionCode > APP_VERSION_CODE }
}.getOrNull()

fun UpdateDialogTitle(update: AppVersionInfo): String = "发现新版本 ${update.versionName}"

/**
 * Empty release notes fall back to a generic prompt naming the version.
 */
fun UpdateDialogText(update: AppVersionInfo): String =
    update.releaseNotes.ifEmpty { "新版本 ${update.versionName} 已发布，是否前往下载？" }

/**
 * Opens the download link in the browser, then closes the dialog.
 */
@Composable
fun UpdateDialogConfirm(context: Context, update: AppVersionInfo, onDone: () -> Unit) {
    TextButton(onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
        onDone()
    }) {
        Text("立即更新")
    }
}

@Composable
fun UpdateDialogDismiss(update: AppVersionInfo, onDone: () -> Unit) {
    TextButton(onClick = onDone) {
        Text("稍后再说")
    }
}
