/*
 * Immutable record of one reported order: source device, route endpoints, optional price and
 * distances, match score, plus timestamps for detection, hub arrival and display expiry.
 */
package com.sollavan.app.hub

data class HubOrder(
    val id: String,
    /** 来源设备唯一 id。 */
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val startName: String?,
    val endName: String?,
    val priceYuan: Double?,
    val distanceKm: Double?,
    val pickupKm: Double?,
    val matchScore: Int,
    val routeMode: String,
    val receivedAt: Long,         // 报送者检测到时间
    val hubReceivedAt: Long,      // 此 hub 收到时间
    val expireAt: Long            // 超过这时间不再展示
)
