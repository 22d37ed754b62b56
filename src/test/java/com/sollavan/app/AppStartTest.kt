package com.sollavan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsAndHomeShowsItsCards() {
        assertTrue(rule.activity.application is SollaVanApplication)
        listOf(
            "订单监听未开启", "监控平台", "接单偏好", "常走路线（真实绕路比）",
            "多设备统一看板（服务端）", "样本校准（平台通知）", "实时订单（0）",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }
}
