/*
 * Converts orders to and from the Hub's JSON: toUploadJson builds a device's upload body,
 * parseIncomingBody and parseIncoming turn such bodies into HubOrder values stamped with the Hub's
 * receive time and expiry, and HubOrder.toJson writes those stamps back out.
 */
package com.sollavan.app.hub

import com.sollavan.app.domain.Order
import org.json.JSONArray
import org.json.JSONObject

/** 把 Order 序列化成上报给 Hub 的 JSON。 */
fun Order.toUploadJson(deviceId: String, deviceName: String): JSONObject = JSONObject().apply {
    put("id", id)
    put("deviceId", deviceId)
    put("deviceName", deviceName)
    put("platform", platform.name)
    // putOpt leaves null fields out instead of writing null, and parseIncoming reads a missing key
    // back as null.
    putOpt("startName", startName)
    putOpt("endName", endName)
    putOpt("priceYuan", priceYuan)
    putOpt("distanceKm", distanceKm)
    putOpt("pickupKm", pickupKm)
    put("matchScore", matchScore)
    put("routeMode", routeMode)
    put("receivedAt", receivedAt)
}

/** 把一条单子序列化成 JSON。 */
fun HubOrder.toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("deviceId", deviceId)
    put("deviceName", deviceName)
    put("platform", platform)
    putOpt("startName", startName)
    putOpt("endName", endName)
    putOpt("priceYuan", priceYuan)
    putOpt("distanceKm", distanceKm)
    putOpt("pickupKm", pickupKm)
    put("matchScore", matchScore)
    put("routeMode", routeMode)
    put("receivedAt", receivedAt)
    put("hubReceivedAt", hubReceivedAt)
    put("expireAt", expireAt)
}

/**
 * 解析一条上报的单子 JSON，产出 hubReceivedAt/expireAt 都已填好的 HubOrder。
 */
fun parseIncoming(json: JSONObject, ttlMs: Long): HubOrder {
    // One clock reading feeds the fallback id, the default receivedAt, hubReceivedAt and expireAt;
    // with now 1000 and ttlMs 60000, expireAt is 61000.
    val now = System.currentTimeMillis()

    // 字段缺失或不是数字时返回 null
    fun optDoubleOrNull(name: String): Double? {
        // optDouble gives NaN for a non-numeric value such as "abc", and that NaN is mapped to
        // null just like a missing key.
        if (!json.has(name)) return null
        val v = json.optDouble(name, Double.NaN)
        return if (v.isNaN()) null else v
    }

    // A blank deviceId becomes "unknown" and deviceName falls back to it, so neither ends up
    // blank.
    val deviceId = json.optString("deviceId").ifBlank { "unknown" }
    return HubOrder(
        id = json.optString("id").ifBlank { "id_$now" },
        deviceId = deviceId,
        deviceName = json.optString("deviceName").ifBlank { deviceId },
        platform = json.optString("platform").ifBlank { "UNKNOWN" },
        startName = json.optString("startName").takeIf { json.has("startName") && it.isNotBlank() },
        endName = json.optString("endName").takeIf { json.has("endName") && it.isNotBlank() },
        priceYuan = optDoubleOrNull("priceYuan"),
        distanceKm = optDoubleOrNull("distanceKm"),
        pickupKm = optDoubleOrNull("pickupKm"),
        matchScore = json.optInt("matchScore", 0),
        routeMode = json.optString("routeMode"),
        receivedAt = json.optLong("receivedAt", now),
        hubReceivedAt = now,
        expireAt = now + ttlMs,
    )
}

/** 解析上报的请求体：批量（{orders:[...]}）与单条（{...}）格式都支持。 */
fun parseIncomingBody(body: String, ttlMs: Long): List<HubOrder> {
    val root = JSONObject(body)
    // getJSONArray and getJSONObject throw when orders is not an array of objects, which rejects
    // the whole batch.
    return if (root.has("orders")) {
        val arr = root.getJSONArray("orders")
        (0 until arr.length()).map { parseIncoming(arr.getJSONObject(it), ttlMs) }
    } else {
        listOf(parseIncoming(root, ttlMs))
    }
}

/**
 * Each device is written with only its deviceId and lastSeenMs.
 */
fun devicesToJson(devices: List<DeviceInfo>): JSONArray = JSONArray(devices.map {
    JSONObject().put("deviceId", it.deviceId).put("lastSeenMs", it.lastSeenMs)
})
