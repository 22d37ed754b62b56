/*
 * Holds orders in memory as an observable list, newest first, skipping ids already present and
 * keeping at most 200.
 */
package com.sollavan.app.repository

import com.sollavan.app.domain.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 内存订单仓库。简单的 MutableStateFlow + 最近 200 条去重。
 */
class OrderRepository {
    private val _orders = MutableStateFlow<List<Order>>(emptyList())
    val orders: StateFlow<List<Order>> = _orders.asStateFlow()

    fun add(order: Order) {
        val cur = _orders.value
        // 同 id 不重复加入；保留最新在前
        if (cur.any { it.id == order.id }) return
        // Prepending and then taking 200 drops the oldest entries, and a dropped id can be added
        // again.
        _orders.value = (listOf(order) + cur).take(200)
    }

    fun clear() { _orders.value = emptyList() }
}
