package com.sollavan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.UserPrefs

// Card with the home and work addresses and the maximum detour ratio; each edit
// updates the local field state and is passed on through onUpdate.
@Composable
private fun RouteSection(
    prefs: UserPrefs,
    onUpdate: ((UserPrefs) -> UserPrefs) -> Unit
) {
    // remember has no key, so these fields take their start values from prefs only on first
    // composition; later changes to prefs do not reset them.
    var home by remember { mutableStateOf(prefs.homeAddress) }
    var work by remember { mutableStateOf(prefs.workAddress) }
    // The ratio is edited as text so that partial input such as "1." or an empty field can be
    // typed.
    var maxRatio by remember { mutableStateOf(prefs.maxDetourRatio.toString()) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("常走路线（真实绕路比）", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
              "填写家与公司地址，并在 local.properties 配置高德 Key 后，命中订单会用地图计算真实绕路比；否则回退关键词打分。",
              style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // onUpdate receives a transform rather than a whole UserPrefs, so each edit replaces
            // only its own field in the prefs the caller holds.
            OutlinedTextField(value = home, onValueChange = { home = it; onUpdate { p -> p.copy(homeAddress = it) } }, modifier = Modifier.fillMaxWidth(), label = { Text("家的地址") }, placeholder = { Text("例：某省某市某路1号") })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = work, onValueChange = { work = it; onUpdate { p -> p.copy(workAddress = it) } }, modifier = Modifier.fillMaxWidth(), label = { Text("公司地址") }, placeholder = { Text("例：某市某区某路2号") })
            Spacer(Modifier.height(8.dp))
            // Text that does not parse as a Double stays in the field but is not passed on, so the
            // last valid ratio is kept.
            OutlinedTextField(value = maxRatio, onValueChange = { maxRatio = it; it.toDoubleOrNull()?.let { v -> onUpdate { p -> p.copy(maxDetourRatio = v) } } }, modifier = Modifier.fillMaxWidth(), label = { Text("可接受最大绕路比（默认 1.20）") })
        }
    }
}
