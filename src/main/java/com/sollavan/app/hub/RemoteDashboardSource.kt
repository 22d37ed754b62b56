package com.sollavan.app.hub

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 「连接服务器」模式下，按配置的远端根地址轮询 GET /api/orders，
 * 解析成 HubOrder 列表。token 非空时带 Basic Auth。
 */
class RemoteDashboardSource {
    private val _state = MutableStateFlow<List<HubOrder>>(emptyList())
    val state: StateFlow<List<HubOrder>> = _state.asStateFlow()

    private var job: Job? = null
    private var url: String = ""
    private var token: String = ""

    fun start(url: String, token: String, scope: CoroutineScope, intervalMs: Long = 2000L) {
        // Polling that already runs for this url and token goes on, keeping its list, when other
        // prefs change.
        if (job?.isActive == true && url == this.url && token == this.token) return
        // Stopping first means a restart never leaves two polling loops running. It also clears
        // the old token and list.
        stop()
        this.url = url
        this.token = token
        if (url.isBlank()) return
        job = scope.launch {
            while (isActive) {
                // On failure the last good list stays in state; it is not cleared.
                runCatching { fetch(url) }
                    // A fetch that finishes after stop() or a restart keeps its old list out of state.
                    .onSuccess { if (isActive) _state.value = it }
                    .onFailure { Log.w("RemoteDashboard", "拉取看板失败（已忽略）: ${it.message}") }
                // The wait starts after the fetch finishes, so the period is fetch time plus
                // intervalMs.
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null; token = ""; _state.value = emptyList()
    }

    private fun fetch(url: String): List<HubOrder> {
        val conn = URL("$url/api/orders").openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        if (token.isNotBlank()) {
            conn.setRequestProperty("Authorization", basicAuthHeader(token))
        }
        // HttpURLConnection throws here on an error status, and that ends up in onFailure.
        val body = try { conn.inputStream.reader().readText() } finally { conn.disconnect() }
        val arr = JSONObject(body).optJSONArray("orders") ?: JSONArray()
        // expireAt is restamped on each fetch as fetch time + 90 s, from this device's clock.
        return (0 until arr.length()).map { parseIncoming(arr.getJSONObject(it), HUB_TTL_MS) }
    }
}
