/*
 * Suspending contract that computes an order's detour under user preferences, possibly returning
 * null.
 */
package com.sollavan.app.route

import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs

interface RouteMatcher {
    /** 计算绕路比例，返回 ratio + score + 起终点几何。 */
    suspend fun compute(order: Order, prefs: UserPrefs): DetourResult?
}
