/*
 * Checks map-based scoring through the AMap shadows. Addresses and order places are geocoded from
 * the place list, and the detour is measured on great-circle distances. Unknown places or a blank
 * home fall back to keywords.
 */
package com.sollavan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sollavan.app.domain.GeoPoint
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.Platform
import com.sollavan.app.service.OrderNotificationListenerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class RouteTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun retire() = retireApp()

    private val service = Robolectric.buildService(OrderNotificationListenerService::class.java).create().get()

    /**
     * Matches on the text's ending because orders from earlier steps of the same test stay in the
     * repository.
     */
    private fun scored(id: Int, text: String): Order {
        service.onNotificationPosted(notification(Platform.DIDA.pkg, id, "新订单", text))
        rule.waitFor { app().orderRepo.orders.value.any { it.rawText.endsWith(text) } }
        return app().orderRepo.orders.value.first { it.rawText.endsWith(text) }
    }

    @Test
    fun mapPathScoresByRealDetour() {
        setPrefs { copy(homeAddress = "望京", workAddress = "国贸", maxDetourRatio = 3.0, minMatchScore = 0) }
        // home→start 0 m, 望京→天安门 and 天安门→国贸 great-circle: ratio 1.728 of 9.8 km, route part 35
        val o = scored(1, "起点：望京 终点：天安门 ￥30")
        assertEquals("地图", o.routeMode)
        // 35 route points for that ratio, 25 for price and 10 for unknown pickup.
        assertEquals(35 + 25 + 10, o.matchScore)
        assertEquals(GeoPoint(39.9965, 116.4700), o.startPoint)
        assertEquals(GeoPoint(39.9087, 116.3975), o.endPoint)
        rule.onNodeWithText("顺路度 70 分 · 地图").assertExists()
        // a new work address is used from the next order on: the same trip is now no detour
        setPrefs { copy(homeAddress = "望京", workAddress = "天安门", maxDetourRatio = 3.0, minMatchScore = 0) }
        // The trip now equals the home-to-work leg, a ratio of 1, so the route part is the full
        // 50.
        assertEquals(50 + 25 + 10, scored(2, "起点：望京 终点：天安门 ￥31").matchScore)
    }

    @Test
    fun unknownPlaceOrBlankHomeFallsBackToKeywords() {
        setPrefs { copy(homeAddress = "望京", workAddress = "国贸", routeKeywords = listOf("五道口"), minMatchScore = 0) }
        // With 五道口 unknown to the geocoder, no detour can be measured and keyword scoring is used.
        assertEquals("关键词", scored(1, "起点：望京 终点：五道口 ￥30").routeMode)
        // setPrefs starts from defaults, so homeAddress is blank here.
        setPrefs { copy(workAddress = "国贸", routeKeywords = listOf("国贸"), minMatchScore = 0) }
        assertEquals("关键词", scored(2, "起点：望京 终点：国贸 ￥30").routeMode)
    }
}
