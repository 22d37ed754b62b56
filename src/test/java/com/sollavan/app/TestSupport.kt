package com.sollavan.app

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.sollavan.app.domain.UserPrefs
import java.net.ServerSocket
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app the host created for this test. */
fun app(): SollaVanApplication = ApplicationProvider.getApplicationContext()

/**
 * DataStore's file is one per process, so every test starts from the defaults (this device's id
 * kept) and then sets what it needs.
 */
fun setPrefs(block: UserPrefs.() -> UserPrefs) = runBlocking {
    app().userPrefsRepo.update { UserPrefs(deviceId = deviceId).block() }
}

/** Waits while the main looper runs what was posted to it, as a device's main thread would. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * The host keeps earlier tests' apps alive and they share the one DataStore, so each test ends
 * its app's role watching and polling; else it would start its own hub on the next test's port.
 */
fun retireApp() = app().appScope.cancel()

fun notification(pkg: String, id: Int, title: String, text: String): StatusBarNotification {
    val n = Notification.Builder(app(), "orders").setContentTitle(title).setContentText(text)
        .setSmallIcon(android.R.drawable.ic_dialog_info).build()
    return StatusBarNotification(pkg, pkg, id, null, 1000, 1000, 0, n, Process.myUserHandle(), System.currentTimeMillis())
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }
