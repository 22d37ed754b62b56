/*
 * Keeps orders from several devices, keyed by device and order id so that repeats are dropped, and
 * removes ones past expireAt. add inserts an order, records device activity, purges, and publishes
 * the live list to state sorted by score and then by receive time. snapshot purges and returns a
 * filtered, sorted, limited copy. All map access runs under one lock.
 */
package com.sollavan.app.hub

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

const val HUB_TTL_MS = 90_000L

/** 订单墙收件箱：去重(deviceId+id)、TTL、按匹配分降序。LinkedHashMap 的访问均由 lock 保护。 */
class HubInbox(private val ttlMs: Long = HUB_TTL_MS) {
    private val lock = Any()
    private val map = LinkedHashMap<String, HubOrder>() // key = deviceId:orderId
    private val lastSeen = LinkedHashMap<String, Long>()
    private val _state = MutableStateFlow<List<HubOrder>>(emptyList())
    val state: StateFlow<List<HubOrder>> = _state.asStateFlow()

    /** 返回 true=新加(应广播)，false=重复 */
    fun add(o: HubOrder): Boolean {
        synchronized(lock) {
            // Example: device "a" with order "7" becomes "a:7"; the same order id from another
            // device is kept separately.
            val key = o.deviceId + ":" + o.id
            if (map.containsKey(key)) return false
            map[key] = o
            // Adding an order counts as device activity, just like heartbeat.
            lastSeen[o.deviceId] = System.currentTimeMillis()
            purgeLocked()
            emitLocked()
            return true
        }
    }

    fun heartbeat(deviceId: String) {
        synchronized(lock) { lastSeen[deviceId] = System.currentTimeMillis() }
    }

    fun devices(): List<DeviceInfo> = synchronized(lock) {
        val now = System.currentTimeMillis()
        // Each value is now minus the last activity time, so a larger value means the device has
        // been idle longer.
        lastSeen.map { (id, t) -> DeviceInfo(id, now - t) }
    }

    /** 取订单：匹配分≥minScore 且 hubReceivedAt≥since，按分数降序+新→旧，取 limit */
    fun snapshot(minScore: Int, since: Long, limit: Int): List<HubOrder> = synchronized(lock) {
        purgeLocked()
        map.values
            .filter { it.matchScore >= minScore && it.hubReceivedAt >= since }
            .sortedWith(compareByDescending<HubOrder> { it.matchScore }
                .thenByDescending { it.hubReceivedAt })
            .take(limit)
    }

    private fun purgeLocked() {
        val now = System.currentTimeMillis()
        val it = map.entries.iterator()
        while (it.hasNext()) if (it.next().value.expireAt <= now) it.remove()
    }

    private fun emitLocked() {
        val now = System.currentTimeMillis()
        _state.value = map.values.filter { it.expireAt > now }
            .sortedWith(compareByDescending<HubOrder> { it.matchScore }
                .thenByDescending { it.hubReceivedAt })
    }
}
