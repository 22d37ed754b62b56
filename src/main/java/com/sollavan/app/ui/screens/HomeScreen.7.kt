package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.hub.ServerRole
import com.sollavan.app.hub.getLocalIpAddress

@Composable
private fun ServerSection(
    prefs: UserPrefs,
    onUpdate: ((UserPrefs) -> UserPrefs) -> Unit,
) {
    var deviceName by remember { mutableStateOf(prefs.deviceName) }
    // The text fields hold their own copy, seeded once from prefs, so partial input such as an
    // empty or half-typed port stays on screen. Later changes to prefs from elsewhere do not reset
    // these fields.
    var hubPort by remember { mutableStateOf(prefs.hubPort.toString()) }
    var serverUrl by remember { mutableStateOf(prefs.serverUrl) }
    var serverToken by remember { mutableStateOf(prefs.serverToken) }
    // Read once when this section first composes and never refreshed. While it is null, the hub
    // address shows the placeholder text.
    val localIp = remember { getLocalIpAddress() }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            Text("多设备统一看板（服务端）", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "可切换三种角色：纯本机 / 本机做 Hub（运行内嵌服务）/ 连接独立服务器。" +
                    "仅汇聚展示，不自动接单。",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            // Selection reads prefs.serverRole directly, not local state, so the radio buttons
            // always match the stored role.
            ServerRole.ALL.forEach { role ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    RadioButton(
                        selected = prefs.serverRole == role,
                        onClick = { onUpdate { it.copy(serverRole = role) } },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Any role string other than "hub" or "remote" gets the standalone label.
                    Text(
                        text = when (role) {
                            "hub" -> "本机做 Hub（运行内嵌服务）"
                            "remote" -> "连接服务器（独立部署的 sollavan-server）"
                            else -> "纯本机（只听本机，不联网）"
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // An unknown role falls into the standalone branch below.
            when (prefs.serverRole) {
                "hub" -> {
                    val hubAddr = localIp?.let { "http://$it:${prefs.hubPort}" } ?: "正在获取本机 IP…"
                    Text(
                        "Hub 地址（从机/其他设备填这个）：$hubAddr",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Only text that parses as an Int is pushed, so clearing the field keeps the
                    // last valid port. No range check is applied: "70000" is stored as is.
                    OutlinedTextField(
                        value = hubPort,
                        onValueChange = {
                            hubPort = it
                            it.toIntOrNull()?.let { p ->
                                onUpdate { cur -> cur.copy(hubPort = p) }
                            }
                        },
                        label = { Text("Hub 监听端口") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "手机需保持亮屏/前台运行以维持服务；同 Wi-Fi 下其他设备访问上面的地址即可。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                "remote" -> {
                    // Every keystroke is pushed unvalidated, and an empty string is stored as
                    // well.
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = {
                            serverUrl = it
                            onUpdate { cur -> cur.copy(serverUrl = it) }
                        },
                        label = { Text("服务器地址（如：http://203.0.113.10:5080）") },
                        placeholder = { Text("http://你的服务器:5080") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The value is only masked on screen. An empty token is stored as an empty
                    // string.
                    OutlinedTextField(
                        value = serverToken,
                        onValueChange = {
                            serverToken = it
                            onUpdate { cur -> cur.copy(serverToken = it) }
                        },
                        label = { Text("访问令牌（startup.json 的 server_token，选填）") },
                        placeholder = { Text("不填则不带鉴权") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "本机订单会上报到该服务器，并从它轮询拉取统一看板；" +
                            "令牌非空时上报/拉取会带 Authorization 头通过代理鉴权。服务器地址留空则不上报。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> {
                    // Standalone
                    Text(
                        "仅在本机监听与播报，不运行服务、不上报、不拉取看板。最省电、最隐私。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // Shown for every role, not only the roles that report.
            OutlinedTextField(
                value = deviceName,
                onValueChange = {
                    deviceName = it
                    onUpdate { cur -> cur.copy(deviceName = it) }
                },
                label = { Text("设备名称（上报时标识本机）") },
                placeholder = { Text("例如：司机A-Pixel") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
}
