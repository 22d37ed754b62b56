package com.sollavan.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import com.sollavan.app.SollaVanApplication
import com.sollavan.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(vm: MainViewModel, app: SollaVanApplication) {
    val orders by vm.orders.collectAsState()
    val prefs by vm.prefs.collectAsState()
    val ctx = LocalContext.current

    // 管理中心（Dashboard）显示状态
    var showDashboard by remember { mutableStateOf(false) }

    // Returning early skips the remembered listener state and the lifecycle observer below, so
    // both are disposed while the dashboard shows and are rebuilt, with a fresh check, on return.
    // In "local" role the home screen shows even if showDashboard is still true.
    if (showDashboard && prefs.serverRole != "local") {
        DashboardScreen(app, onBack = { showDashboard = false })
        return
    }

    // 响应式包装：服务状态变化时自动刷新
    var serviceEnabled by remember { mutableStateOf(vm.isListenerEnabled()) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The listener can only be switched in system settings, so the flag is read again on every
    // resume. Keying on the owner re-registers the observer if the owner changes, and onDispose
    // removes it so it does not outlive this screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                serviceEnabled = vm.isListenerEnabled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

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
            StatusCard(enabled = serviceEnabled) { val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); ctx.startActivity(intent) }
            Spacer(Modifier.height(12.dp))

            // 启动管理中心（local 模式不显示）
            if (prefs.serverRole != "local") {
                Button(onClick = { showDashboard = true }, modifier = Modifier.fillMaxWidth()) { Text("启动管理中心") }
                Spacer(Modifier.height(12.dp))
            }

            // 设置第一段：平台监听
            PlatformSection(prefs, onUpdate = { updater -> vm.viewModelScope.launch { vm.updatePrefs(updater(vm.prefs.value)) } })
            Spacer(Modifier.height(12.dp))

            // 设置：常用
            SettingsSection(prefs, onUpdate = { updater -> vm.viewModelScope.launch { vm.updatePrefs(updater(vm.prefs.value)) } })
            Spacer(Modifier.height(12.dp))

            // 设置第二段：路线设置
            RouteSection(prefs, onUpdate = { updater -> vm.viewModelScope.launch { vm.updatePrefs(updater(vm.prefs.value)) } })
            Spacer(Modifier.height(12.dp))

            // 设置第三段：服务器设置
            ServerSection(prefs, onUpdate = { updater -> vm.viewModelScope.launch { vm.updatePrefs(updater(vm.prefs.value)) } })
            Spacer(Modifier.height(12.dp))

            // 设置：样本框选
            SampleCalibrationCard()
            Spacer(Modifier.height(12.dp))

            // 实时订单标题
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The count comes from the same collected list that OrderList draws.
                Text("实时订单（${orders.size}）", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { vm.refresh() }) { Text("刷新") }
            }
            Spacer(Modifier.height(8.dp))

            // 实时订单列表
            OrderList(orders)
        }
    }
}
