/*
 * Robolectric UI tests of the first screen. One checks the application class and that each home
 * card title renders. The other follows notification access from the status card to settings and
 * back.
 */
package com.sollavan.app

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sollavan.app.service.OrderNotificationListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun retire() = retireApp()

    @Test
    fun appStartsAndHomeShowsItsCards() {
        assertTrue(rule.activity.application is SollaVanApplication)
        listOf(
            "订单监听未开启", "监控平台", "接单偏好", "常走路线（真实绕路比）",
            "多设备统一看板（服务端）", "样本校准（平台通知）", "实时订单（0）",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun statusCardOpensNotificationAccessAndShowsGrantedOnResume() {
        rule.onNodeWithText("去授权").performClick()
        // Robolectric records started intents without launching them, so the next started activity
        // shows what the button asked for.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        val listener = ComponentName(rule.activity, OrderNotificationListenerService::class.java).flattenToString()
        // The secure setting is written directly, and the activity is walked to RESUMED as on
        // return from settings. The status card must then show that access is granted.
        Settings.Secure.putString(rule.activity.contentResolver, "enabled_notification_listeners", listener)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("订单监听已开启").assertExists()
        rule.onNodeWithText("去授权").assertDoesNotExist()
    }
}
