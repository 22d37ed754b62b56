package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.UserPrefs

// Card with the route preference fields and switches; every edit is pushed through onUpdate.
@Composable
private fun SettingsSection(prefs: UserPrefs, onUpdate: (UserPrefs.() -> UserPrefs) -> Unit) {
    // Each field's text is seeded once from prefs and then owned locally. Later changes to prefs
    // from elsewhere do not reach these fields while the section stays composed.
    val keywords = remember { mutableStateOf(prefs.routeKeywords.joinToString(",")) }
    val priceMin = remember { mutableStateOf(prefs.priceMin.toString()) }
    val priceMax = remember { mutableStateOf(prefs.priceMax.toString()) }
    val maxPickup = remember { mutableStateOf(prefs.maxPickupKm.toString()) }
    val minScore = remember { mutableStateOf(prefs.minMatchScore.toString()) }
    val tts = remember { mutableStateOf(prefs.ttsEnabled) }
    val highway = remember { mutableStateOf(prefs.highwaySilence) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("接单偏好", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Only ASCII commas split the text, so a full-width "，" stays inside one keyword.
            // Entries are not trimmed ("杭州, 上海" gives "杭州" and " 上海"), and blank entries are
            // dropped, so an empty field yields an empty list.
            OutlinedTextField(
                value = keywords.value,
                onValueChange = { v -> keywords.value = v; onUpdate { copy(routeKeywords = v.split(",").filter { it.isNotBlank() }) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("自选路线关键词（逗号分隔）") },
                placeholder = { Text("杭州,上海,北京") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Raw text is always kept so partial input such as "" or "-" stays editable. Only
                // text that parses is pushed, so unparseable text leaves the last pushed value in
                // prefs.
                OutlinedTextField(
                    value = priceMin.value,
                    onValueChange = { priceMin.value = it; it.toIntOrNull()?.let { v -> onUpdate { copy(priceMin = v) } } },
                    modifier = Modifier.weight(1f),
                    label = { Text("最低单价(元)") },
                )
                OutlinedTextField(
                    value = priceMax.value,
                    onValueChange = { priceMax.value = it; it.toIntOrNull()?.let { v -> onUpdate { copy(priceMax = v) } } },
                    modifier = Modifier.weight(1f),
                    label = { Text("最高单价(元)") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Same rule with Double parsing, so "1." parses as 1.0 and "." pushes nothing.
                OutlinedTextField(
                    value = maxPickup.value,
                    onValueChange = { maxPickup.value = it; it.toDoubleOrNull()?.let { v -> onUpdate { copy(maxPickupKm = v) } } },
                    modifier = Modifier.weight(1f),
                    label = { Text("最大接驾距离(km)") },
                )
                OutlinedTextField(
                    value = minScore.value,
                    onValueChange = { minScore.value = it; it.toDoubleOrNull()?.let { v -> onUpdate { copy(minMatchScore = v) } } },
                    modifier = Modifier.weight(1f),
                    label = { Text("最低匹配分(0~1)") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("语音播报", modifier = Modifier.weight(1f))
                // Local state changes with the push so the switch flips at once, without waiting
                // for prefs.
                Switch(checked = tts.value, onCheckedChange = { v -> tts.value = v; onUpdate { copy(ttsEnabled = v) } })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("高速静默（抑制播报）", modifier = Modifier.weight(1f))
                Switch(checked = highway.value, onCheckedChange = { v -> highway.value = v; onUpdate { copy(highwaySilence = v) } })
            }
        }
    }
}
