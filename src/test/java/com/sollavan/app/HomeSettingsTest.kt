/*
 * Drives the settings cards through text fields, switches and role buttons, and checks that each
 * edit reaches the prefs StateFlow. stored() polls through waitFor, so every check tolerates the
 * asynchronous DataStore write. type() and click() scroll first because fields may lie off-screen.
 */
package com.sollavan.app

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sollavan.app.domain.Platform
import com.sollavan.app.domain.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun retire() = retireApp()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun stored(check: UserPrefs.() -> Boolean) = rule.waitFor { app().prefs.value.check() }
    private fun click(node: androidx.compose.ui.test.SemanticsNodeInteraction) = node.performScrollTo().performClick()

    @Test
    fun orderPreferencesAndPlatformSwitchesAreStored() {
        // Resets to defaults, keeping the device id, so the switch states toggled below start from
        // known values.
        setPrefs { this }
        type("自选路线关键词（逗号分隔）", "望京, 国贸")
        stored { routeKeywords == listOf("望京", "国贸") }
        type("最低单价(元)", "12.5")
        stored { priceMin == 12.5 }
        // Non-numeric input is not stored. After "abc" the next edit lands, and priceMin is still
        // 12.5.
        type("最低单价(元)", "abc")
        type("最高单价(元)", "80")
        stored { priceMax == 80.0 }
        assertEquals(12.5, app().prefs.value.priceMin, 0.0)
        type("最低匹配分(0~100)", "75")
        stored { minMatchScore == 75 }
        type("最大接驾距离(km)", "3.5")
        stored { maxPickupKm == 3.5 }
        // Switches are picked by position in the tree. As the checks below show, index 5 is TTS, 6
        // is highway silence and 1 is the DiDi platform.
        val switches = rule.onAllNodes(isToggleable())
        click(switches[5])
        stored { !ttsEnabled }
        click(switches[6])
        stored { !highwaySilence }
        click(switches[1])
        stored { Platform.DIDI.pkg !in monitoredPackages && monitoredPackages.size == 4 }
    }

    @Test
    fun routeAndServerSettingsAreStored() {
        // A free hub port is set first, so choosing the hub role below does not bind a port that
        // is already taken.
        val port = freePort()
        setPrefs { copy(hubPort = port) }
        type("家的地址", "望京")
        stored { homeAddress == "望京" }
        type("公司地址", "国贸")
        stored { workAddress == "国贸" }
        type("可接受最大绕路比（默认 1.4）", "1.5")
        stored { maxDetourRatio == 1.5 }

        val roles = rule.onAllNodes(isSelectable())
        click(roles[1])
        stored { serverRole == "hub" }
        // The substring match is needed because the address after the label depends on the
        // machine's network.
        rule.onNodeWithText("Hub 地址（从机/其他设备填这个）：", substring = true).assertExists()
        val newPort = freePort()
        type("Hub 监听端口", "$newPort")
        stored { hubPort == newPort }

        click(roles[2])
        stored { serverRole == "remote" }
        // Spaces around the URL are trimmed before it is stored.
        type("服务器地址（如：http://203.0.113.10:5080）", "  http://127.0.0.1:$newPort ")
        stored { serverUrl == "http://127.0.0.1:$newPort" }
        type("访问令牌（startup.json 的 server_token，选填）", "s3cret")
        stored { serverToken == "s3cret" }
        type("设备名称（上报时标识本机）", "司机A")
        stored { deviceName == "司机A" }
        click(roles[0])
        stored { serverRole == "local" }
    }

    @Test
    fun sampleCalibrationShowsWhatTheParserFound() {
        click(rule.onNodeWithText("嘀嗒"))
        type("粘贴该平台通知文本", "起点：望京 终点：国贸 ￥25")
        click(rule.onNodeWithText("解析"))
        // The parsed fields show as one multi-line text. A missing distance or pickup appears as a
        // dash, and the price has one decimal.
        rule.onNodeWithText("起点：望京\n终点：国贸\n价格：¥25.0\n距离：—\n接驾：—").assertExists()
        type("粘贴该平台通知文本", "")
        click(rule.onNodeWithText("解析"))
        // Blank text parses to nothing, which shows the template hint.
        rule.onNodeWithText("未识别到起点、终点或价格，请据此调整 OrderParser 模板。").assertExists()
    }
}
