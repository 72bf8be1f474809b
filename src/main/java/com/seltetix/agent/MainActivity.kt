/*
 * Entry activity: each onCreate initialises WechatLoginManager with this activity, asks for the
 * notification permission where needed, then hands the window to the AgentApp composable.
 */
package com.seltetix.agent

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.seltetix.agent.data.repository.WechatLoginManager
import com.seltetix.agent.ui.navigation.AgentApp

/** The launcher activity: sets up WeChat login and shows the app's root screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including when a configuration change recreates the activity.
        WechatLoginManager.init(this)
        // Workflow notifications need the runtime grant on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The grant is not awaited, so the UI below is set up whether or not the user allows
            // it.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { AgentApp() }
    }
}
