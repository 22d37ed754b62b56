package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.Order

/**
 * Renders each order as a card with a title, a summary line and a score line.
 */
@Composable
private fun OrderList(orders: List<Order>) {
    // With no orders only the hint text is shown, and the early return skips the card column
    // entirely.
    if (orders.isEmpty()) {
        Text(
            "暂无订单。开启监听后，命中偏好的订单会显示在这里。",
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        orders.forEach { o ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(o.title, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(2.dp))
                    // Fall back to the start of the raw text when there is no summary
                    val sub = o.summary.ifBlank { o.rawText.take(60) }
                    Text(sub, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(2.dp))
                    // A blank route mode shows as a dash, so the line never ends on a bare
                    // separator. The score is printed as given.
                    Text(
                        "顺路度 ${o.matchScore} 分 · ${o.routeMode.ifBlank { "—" }}",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
