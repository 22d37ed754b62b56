package com.sollavan.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ── Filters & Einstellungen ── */

@Composable
private fun SettingsSection() {
    // Filter panel: edits live only in local state and reach PrefsManager just when "Speichern" is
    // pressed. The state is held above AnimatedVisibility, so unsaved input survives collapsing
    // and re-expanding.
    val ctx = LocalContext.current
    var expanded   by remember { mutableStateOf(false) }
    var keywords   by remember { mutableStateOf(PrefsManager.client(ctx).freightKeywords) }
    // Stored in cents, shown in whole euros; 0 shows as an empty field. Example: 4500 → "45".
    // Cents are dropped from the display, so saving again can change a stored 1250.
    var priceMin   by remember { mutableStateOf(PrefsManager.client(ctx).priceMinCent.takeIf { it > 0 }?.let { "%.0f".format(it / 100.0) } ?: "") }
    // Int.MAX_VALUE is the "no upper limit" sentinel and shows as an empty field.
    var priceMax   by remember { mutableStateOf(PrefsManager.client(ctx).priceMaxCent.takeIf { it < Int.MAX_VALUE }?.let { "%.0f".format(it / 100.0) } ?: "") }
    var maxPickup  by remember { mutableStateOf(PrefsManager.client(ctx).maxPickupKm.toString()) }
    var minScore   by remember { mutableStateOf(PrefsManager.client(ctx).minScore.toString()) }
    var tts        by remember { mutableStateOf(PrefsManager.client(ctx).ttsEnabled) }
    var highway    by remember { mutableStateOf(PrefsManager.client(ctx).highwayMode) }

    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceLevel1)) {
        Column {
            OutlinedButton(
                onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()
            ) { Text(if (expanded) "▲ Filter ausblenden" else "▼ Filter anpassen") }

            AnimatedVisibility(expanded) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedTextField(keywords, { keywords = it }, label = { Text("Frachtbörsen-Keywords") },
                        modifier = Modifier.fillMaxWidth())

                    Text("Preisrahmen (€)", style = MaterialTheme.typography.labelMedium, color = TextSecondary)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(priceMin, { priceMin = it }, label = { Text("Min") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f), singleLine = true)
                        OutlinedTextField(priceMax, { priceMax = it }, label = { Text("Max") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f), singleLine = true)
                    }

                    OutlinedTextField(maxPickup, { maxPickup = it }, label = { Text("Max. Abholdistanz (km)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(), singleLine = true)

                    OutlinedTextField(minScore, { minScore = it }, label = { Text("Mindest-Score (0–100)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(), singleLine = true)

                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("TTS-Vorlesen", color = TextPrimary)
                        Switch(tts, { tts = it })
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text("Autobahn-Modus", color = TextPrimary)
                            Text("Warnungen < 25 km", fontSize = 12.sp, color = TextSecondary)
                        }
                        Switch(highway, { highway = it })
                    }

                    // All fields are written together from the current state, then the panel
                    // collapses.
                    Button(
                        onClick = {
                            PrefsManager.client(ctx).let { p ->
                                p.freightKeywords  = keywords
                                // A comma is accepted as the decimal separator: "12,50" → 1250
                                // cents. Empty or unparseable input becomes 0, and toInt()
                                // truncates rather than rounds.
                                p.priceMinCent     = ((priceMin.replace(",", ".").toDoubleOrNull() ?: 0.0) * 100).toInt()
                                // An empty or zero maximum means "no upper limit"
                                p.priceMaxCent     = ((priceMax.replace(",", ".").toDoubleOrNull() ?: 0.0) * 100)
                                    .toInt().takeIf { it > 0 } ?: Int.MAX_VALUE
                                // toIntOrNull accepts whole numbers only, so "12.5" or an empty
                                // field falls back to 50 km.
                                p.maxPickupKm      = maxPickup.toIntOrNull() ?: 50
                                // Falls back to 40 when the field is not a whole number. The 0–100
                                // range in the label is not enforced here.
                                p.minScore         = minScore.toIntOrNull() ?: 40
                                p.ttsEnabled       = tts
                                p.highwayMode      = highway
                            }
                            expanded = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors   = ButtonDefaults.buttonColors(containerColor = AsphaltPurple)
                    ) { Text("Speichern") }
                }
            }
        }
    }
}
