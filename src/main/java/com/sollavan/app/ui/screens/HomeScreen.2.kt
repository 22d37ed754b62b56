package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs

// ---- Compose 辅助：把 State<T> 适配成普通函数形参 ----
private fun readOrders(s: androidx.compose.runtime.State<List<Order>>) = s.value

/**
 * Reading value inside these helpers still counts as a read by the calling composable, so that
 * caller recomposes whenever the state changes.
 */
private fun readPrefs(s: androidx.compose.runtime.State<UserPrefs>) = s.value

private fun readShowDashboard(s: androidx.compose.runtime.MutableState<Boolean>) = s.value

/**
 * Assigning value recomposes every scope that read it; call this from event callbacks such as
 * onClick rather than while composing.
 */
private fun writeShowDashboard(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

// Shows whether order listening is on; when it is off, offers a button to open the settings.
@Composable
private fun StatusCard(enabled: Boolean, onOpenSettings: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(
                text = if (enabled) "订单监听已开启" else "订单监听未开启",
                color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (enabled) "正在监听已勾选平台的推送，命中偏好的订单会语音播报。最终接单请在平台 App 手动完成。"
                else "请授予「通知使用权」后返回本应用。本工具仅读取公开通知，不会自动接单。",
                style = MaterialTheme.typography.bodySmall
            )
            // The button is rendered only while listening is off, so onOpenSettings cannot fire
            // once enabled is true.
            if (!enabled) {
                Spacer(Modifier.height(8.dp))
                Button(onOpenSettings) { Text("去授权") }
            }
        }
    }
}
