package com.sollavan.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollavan.app.domain.Platform

/**
 * 样本校准：选平台并粘贴该平台真实通知文本，检查解析是否准确；解析不准时据此调整 OrderParser 模板。
 */
@Composable
private fun SampleCalibrationCard() {
    // Plain remember keeps this state across recompositions only, so the platform, text and result
    // reset when the card leaves composition.
    var calPlatform by remember { mutableStateOf(Platform.HELLO) }
    var calInput by remember { mutableStateOf("") }
    // Null means parsing has not been run yet, which keeps the result area hidden.
    var calResult by remember { mutableStateOf<String?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("样本校准（平台通知）", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "选择平台后粘贴一条该平台的真实通知文本，验证解析是否准确；解析不准请据此调整 OrderParser 模板。",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Text("平台", style = MaterialTheme.typography.bodySmall)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per Platform constant, in declaration order, so a new platform appears
                // here without edits; the horizontal scroll keeps chips from squeezing as the list
                // grows.
                Platform.entries.forEach { p ->
                    FilterChip(selected = calPlatform == p, onClick = { calPlatform = p }, label = { PlatformChipLabel(p) })
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = calInput,
                onValueChange = { calInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("粘贴该平台通知文本") },
                minLines = 2,
            )
            Spacer(Modifier.height(8.dp))
            // Parsing runs only on press, not per keystroke, so the shown result can lag behind
            // edited text until pressed again.
            Button(onClick = { calResult = runSampleCalibration(calPlatform, calInput) }) { Text("解析") }
            calResult?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
