/*
 * Scores an order against the current preferences and decides whether it meets the threshold.
 * evaluate reads the preference snapshot once and tries the map route match, falling back to
 * keyword matching on any throw. It then adds the price, pickup and distance parts, and writes the
 * mode, the route points and the clamped score onto the order.
 */
package com.sollavan.app.engine

import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.route.DetourResult
import com.sollavan.app.route.RouteMatcher
import kotlinx.coroutines.flow.StateFlow

/**
 * 路线识别 + 综合评分。优先用地图算法；任何异常降级到关键词，绝不影响抓单。
 */
class RuleEngine(
    private val prefsFlow: StateFlow<UserPrefs>,
    private val routeMatcher: RouteMatcher,
) {

    /** 对订单打分，把结果写回 order，并返回是否达阈值（可接单） */
    suspend fun evaluate(order: Order): Boolean {
        val prefs = prefsFlow.value

        // Any Throwable yields null, which selects the keyword path below instead of propagating.
        val detour: DetourResult? = try {
            routeMatcher.compute(order, prefs)
        } catch (t: Throwable) {
            null // 地图异常 -> 降级关键词，不向上抛
        }

        val routeScore: Int
        if (detour != null) {
            routeScore = detour.score
            order.routeMode = "地图"
            order.startPoint = detour.startPoint
            order.endPoint = detour.endPoint
        } else {
            routeScore = keywordRouteScore(order, prefs)
            order.routeMode = "关键词"
        }

        var score = routeScore
        score += priceScore(order, prefs)
        score += pickupScore(order, prefs)
        if ((order.distanceKm ?: 0.0) > 0) score += 5
        // Example: keyword hit 50 + in-range price 25 + near pickup 25 + distance 5 = 105, stored
        // as 100.
        order.matchScore = score.coerceIn(0, 100)

        return order.matchScore >= prefs.minMatchScore
    }

    private fun keywordRouteScore(order: Order, prefs: UserPrefs): Int {
        val hit = prefs.routeKeywords.any {
            order.startName?.contains(it, ignoreCase = true) == true ||
                order.endName?.contains(it, ignoreCase = true) == true
        }
        // A hit means any keyword appears in either name, ignoring case; an empty keyword list
        // never hits.
        return if (hit) 50 else 0
    }

    private fun priceScore(order: Order, prefs: UserPrefs): Int {
        val p = order.priceYuan ?: return 10 // 未识别价格给中间分，不误杀
        return when {
            p in prefs.priceMin..prefs.priceMax -> 25
            p < prefs.priceMin -> 0
            else -> 5 // 高于上限，略低
        }
    }

    private fun pickupScore(order: Order, prefs: UserPrefs): Int {
        val km = order.pickupKm ?: return 10 // 未识别接单距离给中间分
        return if (km <= prefs.maxPickupKm) 25 else 0
    }
}
