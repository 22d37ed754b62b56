/*
 * Holds a detour result's ratio, score, base and detour kilometres, and endpoints.
 */
package com.sollavan.app.route

import com.sollavan.app.domain.GeoPoint

data class DetourResult(
    val ratio: Double,
    val score: Int,
    val baseKm: Double,
    val detourKm: Double,
    val startPoint: GeoPoint?,
    val endPoint: GeoPoint?,
)
