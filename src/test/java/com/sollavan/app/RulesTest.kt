/*
 * Plain JUnit checks, without Robolectric, of how OrderParser extracts place, price and distance,
 * and of how RuleEngine scores. RuleEngine gets a fixed prefs flow and a RouteMatcher built from a
 * lambda, so map answers and failures can be chosen per case. As the expected totals show, a score
 * is a route part plus a price part plus a pickup part, capped at 100.
 */
package com.sollavan.app

import com.sollavan.app.domain.Order
import com.sollavan.app.domain.Platform
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.engine.RuleEngine
import com.sollavan.app.parse.OrderParser
import com.sollavan.app.route.DetourResult
import com.sollavan.app.route.RouteMatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun parse(text: String, platform: Platform = Platform.DIDA) = OrderParser.parse(platform, text, "id")

    @Test
    fun parserUsesTemplateMarkersThenArrowOrZhiFallback() {
        val t = parse("起点：望京 终点：国贸 3.5公里")!!
        assertEquals(listOf("望京", "国贸"), listOf(t.startName, t.endName))
        assertEquals(3.5, t.distanceKm!!, 0.0)
        val arrow = parse("国贸→西二旗 新单")!!
        assertEquals(listOf("国贸", "西二旗"), listOf(arrow.startName, arrow.endName))
        val zhi = parse("西二旗至中关村")!!
        assertEquals(listOf("西二旗", "中关村"), listOf(zhi.startName, zhi.endName))
        // no space after the start place; the pickup distance comes before the trip's
        val tight = parse("从中关村到国贸 距您11.5km 全程12.5公里")!!
        assertEquals(listOf("中关村", "国贸"), listOf(tight.startName, tight.endName))
        assertEquals(listOf(12.5, 11.5), listOf(tight.distanceKm, tight.pickupKm))
    }

    @Test
    fun parserPrefersYenSignOverYuanAndJuOverJiejia() {
        // A yuan amount and a ￥ amount both appear, and the ￥ one wins. 距您 beats 接驾 although it
        // comes later.
        val o = parse("约12元 ￥30 接驾2.5公里 距您1.2km")!!
        assertEquals(30.0, o.priceYuan!!, 0.0)
        assertEquals(1.2, o.pickupKm!!, 0.0)
        val yuan = parse("一口价 45元 接驾2.5公里")!!
        assertEquals(45.0, yuan.priceYuan!!, 0.0)
        assertEquals(2.5, yuan.pickupKm!!, 0.0)
    }

    @Test
    fun parserGivesNullWhenNoPlaceOrPriceIsFound() {
        assertNull(parse("您有一条新消息 3公里"))
        assertNull(parse("   "))
    }

    /**
     * evaluate writes the score and route mode onto the order it is given, so that order is
     * returned beside the pass flag.
     */
    private fun score(
        order: Order,
        prefs: UserPrefs = UserPrefs(),
        matcher: RouteMatcher = matcher { null },
    ): Pair<Boolean, Order> = runBlocking { RuleEngine(MutableStateFlow(prefs), matcher).evaluate(order) to order }

    /**
     * The default matcher { null } gives no map answer, so keyword scoring applies.
     */
    private fun matcher(answer: () -> DetourResult?) = object : RouteMatcher {
        override suspend fun compute(order: Order, prefs: UserPrefs) = answer()
    }

    private fun order(price: Double? = null, pickup: Double? = null, distance: Double? = null, end: String? = null) =
        Order("o", Platform.DIDI, "raw", startName = "望京", endName = end, priceYuan = price, pickupKm = pickup, distanceKm = distance)

    @Test
    fun priceBandsAndPickupScores() {
        val prefs = UserPrefs(priceMin = 20.0, priceMax = 50.0, maxPickupKm = 3.0)
        // no keyword hit: route 0; unknown price and pickup each give the middle 10
        assertEquals(20, score(order(), prefs).second.matchScore)
        // The band is inclusive. 20.0 gets the full 25, 19.9 below it gets 0, and 50.1 above it
        // gets 5.
        assertEquals(25 + 10, score(order(price = 20.0), prefs).second.matchScore)
        assertEquals(0 + 10, score(order(price = 19.9), prefs).second.matchScore)
        assertEquals(5 + 10, score(order(price = 50.1), prefs).second.matchScore)
        // A pickup of exactly 3.0 km gets 25 and 3.1 km gets 0. The unknown price adds 10 in both
        // cases.
        assertEquals(10 + 25, score(order(pickup = 3.0), prefs).second.matchScore)
        assertEquals(10 + 0, score(order(pickup = 3.1), prefs).second.matchScore)
    }

    @Test
    fun scoreIsClampedAt100AndThresholdIsInclusive() {
        // A keyword hit, an in-band price and a short pickup all score, and the total is reported
        // as 100.
        val full = order(price = 30.0, pickup = 1.0, distance = 8.0, end = "国贸大厦")
        val (pass, scored) = score(full, UserPrefs(routeKeywords = listOf("国贸"), minMatchScore = 100))
        assertEquals(100, scored.matchScore)
        assertTrue(pass)
        // order() alone scores 20 (route 0, then 10 and 10), so a threshold of 21 fails and 20
        // passes.
        val (below, _) = score(order(), UserPrefs(minMatchScore = 21))
        assertFalse(below)
        assertTrue(score(order(), UserPrefs(minMatchScore = 20)).first)
    }

    @Test
    fun mapPathIsUsedWhenItAnswersAndKeywordsWhenRoutingFails() {
        val prefs = UserPrefs(routeKeywords = listOf("国贸"))
        // A matcher that throws is treated like no answer, and scoring falls back to keywords.
        val failing = matcher { error("map down") }
        val (_, kw) = score(order(end = "国贸"), prefs, failing)
        assertEquals("关键词", kw.routeMode)
        // The keyword hit gives 50, and the unknown price and pickup give 10 each.
        assertEquals(50 + 10 + 10, kw.matchScore)
        // The map's route part, 40 here, replaces the keyword 50 even though the keyword also
        // hits.
        val map = matcher { DetourResult(1.1, 40, 10.0, 11.0, null, null) }
        val (_, viaMap) = score(order(end = "国贸"), prefs, map)
        assertEquals("地图", viaMap.routeMode)
        assertEquals(40 + 10 + 10, viaMap.matchScore)
    }
}
