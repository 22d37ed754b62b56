/*
 * Follows notifications through the running app. An order can be parsed, scored, stored, listed
 * and spoken, or listed silently. A platform that is switched off is ignored, and the refresh
 * button replays notifications. Each test posts into a Robolectric-built service and waits on the
 * repository, because scoring and storing run in a coroutine.
 */
package com.sollavan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sollavan.app.domain.Platform
import com.sollavan.app.service.OrderNotificationListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class OrderFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun retire() = retireApp()

    private val service = Robolectric.buildService(OrderNotificationListenerService::class.java).create().get()
    /**
     * Parses to 望京→国贸 with ￥30, pickup 1.2 km and trip 8 km. With 国贸 as route keyword it scores
     * 100.
     */
    private val text = "起点：望京 终点：国贸 ￥30 距您1.2km 全程8km"

    private fun awaitOrders(count: Int) = rule.waitFor { app().orderRepo.orders.value.size == count }

    @Test
    fun monitoredOrderIsListedScoredAndSpoken() {
        setPrefs { copy(routeKeywords = listOf("国贸"), highwaySilence = false) }
        service.onNotificationPosted(notification(Platform.DIDA.pkg, 1, "新订单", text))
        awaitOrders(1)
        val order = app().orderRepo.orders.value.single()
        // spoken is set after storing in the same coroutine, so it is awaited separately.
        rule.waitFor { order.spoken }
        rule.onNodeWithText("实时订单（1）").assertExists()
        rule.onNodeWithText("嘀嗒 · 望京 → 国贸").assertExists()
        rule.onNodeWithText("¥30  8.0km  接驾1.2km").assertExists()
        rule.onNodeWithText("顺路度 100 分 · 关键词").assertExists()
        assertEquals("嘀嗒新订单，望京到国贸，30元，接驾1.2公里",
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun highwaySilenceListsWithoutSpeaking_switchedOffPlatformIsIgnored() {
        // Only DIDA is monitored, and highway silence keeps its default, under which orders are
        // listed but not spoken.
        setPrefs { copy(routeKeywords = listOf("国贸"), monitoredPackages = setOf(Platform.DIDA.pkg)) }
        // The DiDi notification is dropped before parsing, so only one order arrives.
        service.onNotificationPosted(notification(Platform.DIDI.pkg, 1, "新订单", text))
        service.onNotificationPosted(notification(Platform.DIDA.pkg, 2, "新订单", text))
        awaitOrders(1)
        val order = app().orderRepo.orders.value.single()
        assertEquals(Platform.DIDA, order.platform)
        assertFalse(order.spoken)
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun refreshReadsPostedNotificationsOnce() {
        setPrefs { copy(routeKeywords = listOf("国贸")) }
        // The notification is only added to the shadow's active list and is never posted.
        // onListenerConnected then makes this service the one refresh() reads.
        Shadow.extract<ShadowNotificationListenerService>(service).addActiveNotification(notification(Platform.HELLO.pkg, 3, "新订单", text))
        service.onListenerConnected()
        rule.onNodeWithText("刷新").performScrollTo().performClick()
        awaitOrders(1)
        // The second refresh parses the same notification to the same id. The count staying at 1
        // after the pause shows it was not added twice.
        rule.onNodeWithText("刷新").performScrollTo().performClick()
        rule.waitForIdle()
        Thread.sleep(300)
        assertEquals(1, app().orderRepo.orders.value.size)
        assertTrue(app().orderRepo.orders.value.single().title.startsWith("哈啰"))
    }
}
