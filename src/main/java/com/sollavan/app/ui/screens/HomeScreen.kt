/*
 * Builds the app's home screen as one scrolling column: a listener status card, a dashboard entry
 * for non-local roles, preference cards for platforms, matching, route and server role, a sample
 * parsing card, and the live order list. Orders and preferences come from MainViewModel as state,
 * and each change recomposes the screen. Every preference card gets the current UserPrefs and an
 * onUpdate that forwards a (UserPrefs) -> UserPrefs updater to vm.updatePrefs, so edits reach the
 * screen again only as a new prefs value. A lifecycle observer re-reads whether the notification
 * listener is enabled on each resume, which lets the status card see access granted in system
 * settings.
 */
package com.sollavan.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sollavan.app.SollaVanApplication
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.Platform
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.hub.ServerRole
import com.sollavan.app.hub.getLocalIpAddress
import com.sollavan.app.parse.OrderParser
import com.sollavan.app.ui.theme.AsphaltPurple
import com.sollavan.app.ui.theme.SurfaceLevel1
import com.sollavan.app.ui.theme.TextPrimary
import com.sollavan.app.ui.theme.TextSecondary
import com.sollavan.app.ui.viewmodel.MainViewModel

/**
 * Root composable. vm supplies orders, prefs and the listener check, and app is used only to open
 * DashboardScreen.
 */
@Composable
fun HomeScreen(vm: MainViewModel, app: SollaVanApplication) {
    // Both values are read from view-model state holders. Each new emission recomposes HomeScreen
    // and passes the new values down to every card.
    val orders by vm.orders.collectAsState()
    val prefs by vm.prefs.collectAsState()
    val ctx = LocalContext.current

    // 管理中心（Dashboard）显示状态
    var showDashboard by remember { mutableStateOf(false) }

    // When the flag is set and the role is anything other than LOCAL, DashboardScreen fills the
    // whole screen. The early return skips everything below it, including the lifecycle observer.
    // onBack clears the flag, so the next composition draws the home screen again.
    if (showDashboard && prefs.serverRole != ServerRole.LOCAL) {
        DashboardScreen(app, onBack = { showDashboard = false })
        return
    }

    // 响应式包装：服务状态变化时自动刷新
    var serviceEnabled by remember { mutableStateOf(vm.isListenerEnabled()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old observer is
    // removed. The resume event refreshes the status after the user returns from the notification
    // access page that StatusCard opens. A lifecycle that is already resumed also sends ON_RESUME
    // to a newly added observer right away.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                serviceEnabled = vm.isListenerEnabled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves composition stops it from writing state
        // that is no longer shown. It also stops the lifecycle from keeping vm reachable.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The Scaffold insets are applied before verticalScroll and the 16 dp padding after it. As a
    // result, the inner padding scrolls with the content while the insets stay fixed.
    Scaffold(topBar = {}) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 状态卡片
            StatusCard(enabled = serviceEnabled) { ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            Spacer(Modifier.height(12.dp))

            // 启动管理中心（local 模式不显示）
            if (prefs.serverRole != ServerRole.LOCAL) {
                // Only sets the local flag. The recomposition that follows takes the early return
                // at the top and shows DashboardScreen.
                Button(onClick = { showDashboard = true }, modifier = Modifier.fillMaxWidth()) { Text("启动管理中心") }
                Spacer(Modifier.height(12.dp))
            }

            // 设置第一段：平台监听
            PlatformSection(prefs, onUpdate = { updater -> vm.updatePrefs(updater) })
            Spacer(Modifier.height(12.dp))

            // 设置：常用
            SettingsSection(prefs, onUpdate = { updater -> vm.updatePrefs(updater) })
            Spacer(Modifier.height(12.dp))

            // 设置第二段：路线设置
            RouteSection(prefs, onUpdate = { updater -> vm.updatePrefs(updater) })
            Spacer(Modifier.height(12.dp))

            // 设置第三段：服务器设置
            ServerSection(prefs, onUpdate = { updater -> vm.updatePrefs(updater) })
            Spacer(Modifier.height(12.dp))

            // 设置：样本框选
            SampleCalibrationCard()
            Spacer(Modifier.height(12.dp))

            // 实时订单标题
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count is the size of the current orders list, so it changes whenever the
                // view model emits a new list.
                Text("实时订单（${orders.size}）", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Only asks the view model to refresh. Any new orders reach this screen through
                // the orders state, not through a return value.
                TextButton(onClick = { vm.refresh() }) { Text("刷新") }
            }
            Spacer(Modifier.height(8.dp))

            // 实时订单列表
            OrderList(orders)
        }
    }
}

// ---- Compose 辅助：把 State<T> 适配成普通函数形参 ----
private fun readOrders(s: androidx.compose.runtime.State<List<Order>>) = s.value

private fun readPrefs(s: androidx.compose.runtime.State<UserPrefs>) = s.value

private fun readShowDashboard(s: androidx.compose.runtime.MutableState<Boolean>) = s.value

private fun writeShowDashboard(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    s.value = v
}

// Shows whether order listening is on; when it is off, offers a button to open the settings.
@Composable
private fun StatusCard(enabled: Boolean, onOpenSettings: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // The enabled flag picks both the headline and its colour: primary while listening,
            // and the theme's error colour when not.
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
            // The button appears only while access is missing. It opens the system notification
            // listener settings page, and the resume observer in HomeScreen updates enabled when
            // the user comes back.
            if (!enabled) {
                Spacer(Modifier.height(8.dp))
                Button(onOpenSettings) { Text("去授权") }
            }
        }
    }
}

// One section of the home screen: a card that lists every platform with a
// switch that turns its monitoring on or off, followed by a short note.
@Composable
private fun PlatformSection(prefs: UserPrefs, onUpdate: ((UserPrefs) -> UserPrefs) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("监控平台", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // One row per Platform entry, in declaration order, so adding an enum entry adds a
            // switch here with no other change.
            for (p in Platform.entries) {
                // The switch is driven only by prefs. It flips after the view model publishes
                // prefs whose monitoredPackages include or leave out p.pkg, not at the moment of
                // the tap.
                val on = p.pkg in prefs.monitoredPackages
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.label, modifier = Modifier.weight(1f))
                    Switch(checked = on, onCheckedChange = { checked ->
                        onUpdate { cur ->
                            val s = cur.monitoredPackages.toMutableSet()
                            // Works on a copy of cur, the UserPrefs handed to the updater, rather
                            // than on the prefs captured during composition. add and remove do
                            // nothing for a package that is already present or absent, so repeated
                            // taps cannot create duplicates.
                            if (checked) s.add(p.pkg) else s.remove(p.pkg)
                            // copy keeps every other preference as it is and replaces only the
                            // package set.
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

// Card with the route preference fields and switches; every edit is pushed through onUpdate.
@Composable
private fun SettingsSection(prefs: UserPrefs, onUpdate: ((UserPrefs) -> UserPrefs) -> Unit) {
    // Each field keeps its own text holder, seeded once from prefs. remember has no key, so a
    // later prefs change does not overwrite what the user typed. With routeKeywords of 杭州 and 上海,
    // the seed text is 杭州,上海.
    val keywords = remember { mutableStateOf(prefs.routeKeywords.joinToString(",")) }
    val priceMin = remember { mutableStateOf(prefs.priceMin.toString()) }
    val priceMax = remember { mutableStateOf(prefs.priceMax.toString()) }
    val maxPickup = remember { mutableStateOf(prefs.maxPickupKm.toString()) }
    val minScore = remember { mutableStateOf(prefs.minMatchScore.toString()) }
    // The two switches also read local holders rather than prefs. Each holder is passed, together
    // with onUpdate, to the factory that builds that switch's handler.
    val tts = remember { mutableStateOf(prefs.ttsEnabled) }
    val highway = remember { mutableStateOf(prefs.highwaySilence) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("接单偏好", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // Only ASCII commas split the text, so a full-width "，" stays inside one keyword.
            // Entries are trimmed ("杭州, 上海" gives "杭州" and "上海"), and blank entries are
            // dropped, so an empty field yields an empty list.
            OutlinedTextField(
                value = keywords.value,
                onValueChange = SettingsKeywordsChange(onUpdate, keywords),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("自选路线关键词（逗号分隔）") },
                placeholder = { Text("杭州,上海,北京") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The two price fields sit side by side with weight 1f each, so each takes half of the
            // row after the 8 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Raw text is always kept so partial input such as "" or "-" stays editable.
                // Unparseable text leaves the last parsed value in prefs.
                OutlinedTextField(
                    value = priceMin.value,
                    onValueChange = SettingsPriceMinChange(onUpdate, priceMin),
                    modifier = Modifier.weight(1f),
                    label = { Text("最低单价(元)") },
                )
                OutlinedTextField(
                    value = priceMax.value,
                    onValueChange = SettingsPriceMaxChange(onUpdate, priceMax),
                    modifier = Modifier.weight(1f),
                    label = { Text("最高单价(元)") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Same rule, so "1." parses as 1.0 and "." keeps the last value.
                OutlinedTextField(
                    value = maxPickup.value,
                    onValueChange = SettingsMaxPickupChange(onUpdate, maxPickup),
                    modifier = Modifier.weight(1f),
                    label = { Text("最大接驾距离(km)") },
                )
                // The 0~100 range appears only in the label. Nothing in this composable limits the
                // typed value.
                OutlinedTextField(
                    value = minScore.value,
                    onValueChange = MinScoreChanged(onUpdate, minScore),
                    modifier = Modifier.weight(1f),
                    label = { Text("最低匹配分(0~100)") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("语音播报", modifier = Modifier.weight(1f))
                Switch(checked = tts.value, onCheckedChange = TtsChanged(onUpdate, tts))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("高速静默（抑制播报）", modifier = Modifier.weight(1f))
                Switch(checked = highway.value, onCheckedChange = HighwayChanged(onUpdate, highway))
            }
        }
    }
}

/* ── Filters & Einstellungen ── */

@Composable
private fun SettingsSection() {
    val ctx = LocalContext.current
    var expanded   by remember { mutableStateOf(false) }
    var keywords   by remember { mutableStateOf(PrefsManager.client(ctx).freightKeywords) }
    var priceMin   by remember { mutableStateOf(PrefsManager.client(ctx).priceMinCent.takeIf { it > 0 }?.let { "%.0f".format(it / 100.0) } ?: "") }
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

                    Button(
                        onClick = {
                            PrefsManager.client(ctx).let { p ->
                                p.freightKeywords  = keywords
                                p.priceMinCent     = ((priceMin.replace(",", ".").toDoubleOrNull() ?: 0.0) * 100).toInt()
                                // An empty or zero maximum means "no upper limit"
                                p.priceMaxCent     = ((priceMax.replace(",", ".").toDoubleOrNull() ?: 0.0) * 100)
                                    .toInt().takeIf { it > 0 } ?: Int.MAX_VALUE
                                p.maxPickupKm      = maxPickup.toIntOrNull() ?: 50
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

// Card with the home and work addresses and the maximum detour ratio; each edit
// updates the local field state and is passed on through onUpdate.
@Composable
private fun RouteSection(
    prefs: UserPrefs,
    onUpdate: ((UserPrefs) -> UserPrefs) -> Unit
) {
    // Local text for each field, seeded once from prefs when the card first composes and not
    // re-seeded afterwards.
    var home by remember { mutableStateOf(prefs.homeAddress) }
    var work by remember { mutableStateOf(prefs.workAddress) }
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
            // Each keystroke updates the field and pushes a copy of prefs with the new home
            // address. An empty field is stored as an empty address. The work address below
            // follows the same rule.
            OutlinedTextField(value = home, onValueChange = { home = it; onUpdate { p -> p.copy(homeAddress = it) } }, modifier = Modifier.fillMaxWidth(), label = { Text("家的地址") }, placeholder = { Text("例：某省某市某路1号") })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = work, onValueChange = { work = it; onUpdate { p -> p.copy(workAddress = it) } }, modifier = Modifier.fillMaxWidth(), label = { Text("公司地址") }, placeholder = { Text("例：某市某区某路2号") })
            Spacer(Modifier.height(8.dp))
            // The typed text is always kept, but prefs change only when it parses as a Double.
            // "1.6" stores 1.6 and "1." stores 1.0, while "" or "1,6" leave the last ratio in
            // place. No range is enforced, so "0.5" is stored too.
            OutlinedTextField(value = maxRatio, onValueChange = { maxRatio = it; it.toDoubleOrNull()?.let { v -> onUpdate { p -> p.copy(maxDetourRatio = v) } } }, modifier = Modifier.fillMaxWidth(), label = { Text("可接受最大绕路比（默认 1.4）") })
        }
    }
}

/**
 * Card for the server role. It shows one radio row per entry of ServerRole.ALL and a panel chosen
 * by the role stored in prefs. The device name field appears under every role's panel.
 */
@Composable
private fun ServerSection(
    prefs: UserPrefs,
    onUpdate: ((UserPrefs) -> UserPrefs) -> Unit,
) {
    // The text holders live outside the role panels, so switching roles away and back keeps what
    // was typed in the port, URL and token fields.
    val deviceName = remember { mutableStateOf(prefs.deviceName) }
    val hubPort = remember { mutableStateOf(prefs.hubPort.toString()) }
    val serverUrl = remember { mutableStateOf(prefs.serverUrl) }
    val serverToken = remember { mutableStateOf(prefs.serverToken) }
    // Looked up once when the card first composes. With no key on remember, a null result keeps
    // the waiting text in the HUB panel until the card is composed again.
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

            // ServerRole.ALL fixes the order of the radio rows. ServerSectionRoleClick builds each
            // row's click handler for its own role.
            ServerRole.ALL.forEach { role ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Selection is read from prefs, so the radio moves only after the updated
                    // prefs come back through HomeScreen.
                    RadioButton(
                        selected = prefs.serverRole == role,
                        onClick = ServerSectionRoleClick(onUpdate, role),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = when (role) {
                            // Roles other than HUB and REMOTE, LOCAL included, fall to the else
                            // branch and get the standalone label.
                            ServerRole.HUB -> "本机做 Hub（运行内嵌服务）"
                            ServerRole.REMOTE -> "连接服务器（独立部署的 sollavan-server）"
                            else -> "纯本机（只听本机，不联网）"
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Chooses the panel from the stored role rather than from any local state, so the
            // panel switches together with the radio buttons.
            when (prefs.serverRole) {
                ServerRole.HUB -> {
                    val hubAddr = localIp?.let { "http://$it:${prefs.hubPort}" } ?: "正在获取本机 IP…"
                    Text(
                        "Hub 地址（从机/其他设备填这个）：$hubAddr",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Text that does not parse as an Int keeps the last valid port, so clearing the
                    // field keeps it too. No range check is applied: "70000" is stored as is.
                    OutlinedTextField(
                        value = hubPort.value,
                        onValueChange = ServerSectionHubPortChange(onUpdate, hubPort),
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
                ServerRole.REMOTE -> {
                    // Every keystroke is pushed, trimmed but otherwise unvalidated, and an empty
                    // string is stored as well.
                    OutlinedTextField(
                        value = serverUrl.value,
                        onValueChange = ServerSectionServerUrlChange(onUpdate, serverUrl),
                        label = { Text("服务器地址（如：http://203.0.113.10:5080）") },
                        placeholder = { Text("http://你的服务器:5080") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The token is masked only on screen. The serverToken holder still keeps the
                    // text exactly as typed.
                    OutlinedTextField(
                        value = serverToken.value,
                        onValueChange = ServerSectionServerTokenChange(onUpdate, serverToken),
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
            // Shown under every role's panel, because it comes after the when block.
            OutlinedTextField(
                value = deviceName.value,
                onValueChange = ServerSectionDeviceNameChange(onUpdate, deviceName),
                label = { Text("设备名称（上报时标识本机）") },
                placeholder = { Text("例如：司机A-Pixel") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
}

/**
 * 样本校准：选平台并粘贴该平台真实通知文本，检查解析是否准确；解析不准时据此调整 OrderParser 模板。
 */
@Composable
private fun SampleCalibrationCard() {
    // Calibration state is held with remember only, so it is never written to prefs. The chosen
    // platform, pasted text and last result reset whenever the card leaves composition, for
    // instance while the dashboard is open. The chip row starts on HELLO.
    var calPlatform by remember { mutableStateOf(Platform.HELLO) }
    var calInput by remember { mutableStateOf("") }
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
                // One chip per Platform entry. selected compares each entry with calPlatform,
                // which always holds one entry, so exactly one chip is selected at a time.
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
            // Parsing runs only when the button is pressed. Changing the platform or text
            // afterwards leaves the old result on screen until the next press.
            Button(onClick = { calResult = runSampleCalibration(calPlatform, calInput) }) { Text("解析") }
            // Nothing is shown before the first press, because calResult starts as null.
            calResult?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun OrderList(orders: List<Order>) {
    // An empty list shows a hint and returns before the Column, so no empty container is drawn.
    if (orders.isEmpty()) {
        Text(
            "暂无订单。开启监听后，命中偏好的订单会显示在这里。",
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Orders are laid out with forEach inside the parent scroll column rather than lazily.
        // Every order therefore gets a card in composition at once, whether it is on screen or
        // not.
        orders.forEach { o ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(o.title, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(2.dp))
                    // Fall back to the start of the raw text when there is no summary
                    val sub = o.summary.ifBlank { o.rawText.take(60) }
                    // ifBlank also treats a summary of only whitespace as missing. take(60)
                    // returns the whole raw text when it is shorter than 60 characters.
                    Text(sub, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(2.dp))
                    // A blank routeMode is shown as a dash, so the line still shows the score
                    // without a mode, for example 顺路度 80 分 · —.
                    Text(
                        "顺路度 ${o.matchScore} 分 · ${o.routeMode.ifBlank { "—" }}",
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/** The platform's short tag, as the dashboard's chip shows it. */
@Composable
private fun PlatformChipLabel(platform: Platform) {
    Text(platform.shortTag)
}

/** Parses [text] as [platform] would post it and lists what [OrderParser] found. */
internal fun runSampleCalibration(platform: Platform, text: String): String {
    // Returns a ready-to-show message string rather than the Order, so the card only has to
    // display it. As a plain, non-composable function it can be called without Compose. A null
    // from OrderParser.parse yields the adjust-template message instead of the field list.
    val o = OrderParser.parse(platform, text, "sample") ?: return "未识别到起点、终点或价格，请据此调整 OrderParser 模板。"
    // Each missing field prints as a dash. With startName A, priceYuan 35, and null endName,
    // distanceKm and pickupKm, the lines read 起点：A, 终点：—, 价格：¥35, 距离：— and 接驾：—.
    return "起点：${o.startName ?: "—"}\n终点：${o.endName ?: "—"}\n价格：${o.priceYuan?.let { "¥$it" } ?: "—"}\n" +
        "距离：${o.distanceKm?.let { "${it}km" } ?: "—"}\n接驾：${o.pickupKm?.let { "${it}km" } ?: "—"}"
}
