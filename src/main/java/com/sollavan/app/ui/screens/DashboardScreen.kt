/*
 * Renders a read-only dashboard of orders that devices have reported. It reads either the local
 * hub inbox or the remote source, depending on the server role in prefs. DashboardScreen collects
 * the three state flows, derives a device list and a sorted order list, then hands each order to
 * HubOrderCard, which formats a single card. Nothing here writes back to the app; the screen
 * simply recomposes whenever any collected state changes.
 */
package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.SollaVanApplication
import com.sollavan.app.domain.Platform
import com.sollavan.app.hub.HubOrder
import com.sollavan.app.hub.ServerRole

/**
 * 看板：汇总展示 hub 收件箱（本机 Hub 或远程服务器）中各设备上报的订单；
 * 仅展示，不在此接单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(app: SollaVanApplication, onBack: () -> Unit) {
    // All three flows are collected on every composition, even though only one order list is
    // shown. Changing serverRole therefore switches straight to the other list, which is already
    // being collected.
    val prefs by app.prefs.collectAsState()
    val localOrders by app.hubInbox.state.collectAsState()
    val remoteOrders by app.remoteSource.state.collectAsState()
    val orders = if (prefs.serverRole == ServerRole.REMOTE) remoteOrders else localOrders

    // 在线设备列表（按派单的 deviceId 去重）
    val devices = remember(orders) {
        // toMap keeps the last pair for a repeated deviceId, so the name from that device's last
        // order in list order wins; for example, [(a,"X"),(a,"Y")] gives {a="Y"}. The count shown
        // above is of distinct devices, not of orders.
        orders.map { it.deviceId to it.deviceName }.toMap()
    }
    val isRemote = prefs.serverRole == ServerRole.REMOTE

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("远程看板") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 在线设备
            Text("在线设备：${devices.size}", style = MaterialTheme.typography.titleMedium)
            if (devices.isEmpty()) {
                Text("（暂无设备上报）", style = MaterialTheme.typography.bodySmall)
            } else {
                // A device whose reported name is blank is listed by its id, the same fallback the
                // card badge uses.
                devices.forEach { (id, name) ->
                    Text("• ${if (name.isBlank()) id else name}", style = MaterialTheme.typography.bodySmall)
                }
            }

            Spacer(Modifier.height(12.dp))
            // In remote mode a blank serverUrl shows a placeholder instead of an empty address.
            val srcText = if (isRemote) {
                "远程服务器 ${if (prefs.serverUrl.isBlank()) "(未填地址)" else prefs.serverUrl}"
            } else "本机 Hub 收件箱"
            Text("数据来源：$srcText", style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(4.dp))
            Text("本看板仅汇聚展示各设备收到的公开订单，接单请在原平台 App 手动完成。", style = MaterialTheme.typography.bodySmall)

            Spacer(Modifier.height(12.dp))

            // 派单单子展示
            if (orders.isEmpty()) {
                // The hint depends on the role, because the setup to check differs: the server
                // address for remote mode, or the phones' hub address and the local hub switch
                // otherwise.
                val tip = if (isRemote)
                    "暂无上报订单。确认已配置正确的服务器地址，且各手机在该地址下已开启上报。"
                else
                    "暂无上报订单。确认各手机已开启上报并填写正确的 hub 地址；本机已开启「本机做 Hub」。"
                Text(tip, style = MaterialTheme.typography.bodySmall)
            } else {
                // 按 路线顺路度↓ → 时间↓ 排序
                val sorted = orders.sortedWith(
                    compareByDescending<HubOrder> { it.matchScore }.thenByDescending { it.hubReceivedAt }
                )
                // Orders arrive here sorted by matchScore from high to low, with ties going to the
                // later hubReceivedAt; for example, two 80-point orders show the newer first. The
                // sort is not remembered, so it runs again on every recomposition.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    sorted.forEach { o ->
                        HubOrderCard(o)
                    }
                }
            }
        }
    }
}

@Composable
private fun HubOrderCard(o: HubOrder) {
    // Platform.valueOf throws for a name that is not in the enum; runCatching catches that and
    // falls back to the raw platform string, so unknown platforms still get a label.
    val plat = remember(o.platform) {
        runCatching { Platform.valueOf(o.platform).shortTag }.getOrElse { o.platform }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onClick is empty, so the chip only displays the platform tag.
                AssistChip(onClick = {}, label = { Text(plat) }, modifier = Modifier.height(24.dp))
                Spacer(Modifier.width(8.dp))
                // A missing start or end name is replaced by a placeholder rather than printed as
                // null.
                val route = "${o.startName ?: "未知起点"} → ${o.endName ?: "未知终点"}"
                Text(route, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(2.dp))
            val info = buildString {
                // "%.0f" rounds to whole yuan, so 23.6 shows as ¥24.
                o.priceYuan?.let { append("¥%.0f".format(it)) }
                o.distanceKm?.let { append("  ${it}km") }
                o.pickupKm?.let { append("  接驾${it}km") }
            }
            // When price, distance and pickup are all null the text is empty, and both the line
            // and its spacer are skipped. Without a price the text starts with spaces but is still
            // not blank.
            if (info.isNotBlank()) {
                Text(info, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(2.dp))
            }
            // A blank routeMode shows as a dash, and a blank deviceName falls back to deviceId.
            val badge = "顺路度 ${o.matchScore} 分 · ${o.routeMode.ifBlank { "—" }} · 来自 ${o.deviceName.ifBlank { o.deviceId }}"
            Text(badge, style = MaterialTheme.typography.labelSmall)
        }
    }
}
