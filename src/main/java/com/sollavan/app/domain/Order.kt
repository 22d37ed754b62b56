/*
 * Holds one normalized ride order. Fields fixed at parse time sit beside mutable fields that are
 * filled in later (coordinates, match score, spoken flag, route mode). title and summary are
 * recomputed on each access. Because this is a data class, equals and hashCode also cover the var
 * fields, so changing matchScore or spoken changes equality.
 */
package com.sollavan.app.domain

import java.time.Instant

/**
 * 一条标准化的拼车订单。
 */
data class Order(
    val id: String,                 // 去重 key
    val platform: Platform,
    val rawText: String,            // 完整原文
    val startName: String? = null,
    val endName: String? = null,
    val priceYuan: Double? = null,
    val distanceKm: Double? = null,
    val pickupKm: Double? = null,   // 接驾距离
    val departAtMillis: Long? = null,
    val receivedAt: Long = Instant.now().toEpochMilli(),

    // 以下字段在创建后可更新
    var startPoint: GeoPoint? = null,
    var endPoint: GeoPoint? = null,
    var matchScore: Int = 0,        // 综合匹配度
    var spoken: Boolean = false,    // 是否已朗读
    var routeMode: String = "",     // 匹配时用的路径规划方式
) {
    /**
     * 列表标题：平台标签 · 起点 → 终点。
     */
    val title: String
        get() = "${platform.shortTag} · ${startName ?: "未知起点"} → ${endName ?: "未知终点"}"

    /** 把价格、距离、接驾距离拼成一行摘要；都没有时取原文前 40 字 */
    val summary: String
        get() = buildString {
            // "%.0f" rounds to whole yuan, for example price 12.6, distance 5.0 and no pickup give
            // "¥13  5.0km".
            priceYuan?.let { append("¥${"%.0f".format(it)}") }
            distanceKm?.let { append("  ${it}km") }
            pickupKm?.let { append("  接驾${it}km") }
            // Only when none of the three numbers is set does the summary fall back to the first
            // 40 characters of the raw text.
            if (this.isBlank()) append(rawText.take(40))
        }
}
