package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.Platform
import com.sollavan.app.domain.UserPrefs

// One section of the home screen: a card that lists every platform with a
// switch that turns its monitoring on or off, followed by a short note.
@Composable
private fun PlatformSection(prefs: UserPrefs, onUpdate: ((UserPrefs) -> UserPrefs) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("监控平台", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Rows follow the enum's declaration order.
            for (p in Platform.entries) {
                val on = p.pkg in prefs.monitoredPackages
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.label, modifier = Modifier.weight(1f))
                    Switch(checked = on, onCheckedChange = { checked ->
                        onUpdate { cur ->
                            val s = cur.monitoredPackages.toMutableSet()
                            // Adding a package already present, or removing one that is absent,
                            // leaves the set unchanged.
                            if (checked) s.add(p.pkg) else s.remove(p.pkg)
                            cur.copy(monitoredPackages = s)
                        }
                    })
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "仅监听已勾选平台的公开订单通知。高德为地图 App，通知可能含非顺风车内容。",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
