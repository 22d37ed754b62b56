/*
 * Posts one order as JSON to the Hub chosen by the user's server role, adding Basic Auth when a
 * token is set. resolveTarget picks the address, and upload sends the request, logging and
 * swallowing any failure.
 */
package com.sollavan.app.hub

import android.util.Log
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs
import java.net.HttpURLConnection
import java.net.URL

/**
 * 把单子上报给 Hub。target 解析：
 *  - 纯本机：不上报
 *  - 本机 Hub：http://127.0.0.1:<本机端口>
 *  - 连接服务器：用户填的地址（去掉首尾空白和末尾的 /）
 * 上报失败只打日志。
 */
class OrderUploader {

    /** 上报一条单子；无 target 直接返回，失败只打日志。 */
    fun upload(order: Order, prefs: UserPrefs) {
        val target = resolveTarget(prefs) ?: return
        try {
            val body = order.toUploadJson(prefs.deviceId, prefs.deviceName).toString()
            val conn = URL("$target/api/orders").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // 本地填了令牌就带 Basic Auth：连接服务器 (remote) 与本机 Hub (hub) 都按它鉴权。
            if (prefs.serverToken.isNotBlank()) {
                conn.setRequestProperty("Authorization", basicAuthHeader(prefs.serverToken))
            }
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            try {
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode completes the request, but the code is not checked, so an
                // error status goes unlogged.
                conn.responseCode // 触发实际发送
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("OrderUploader", "上报失败（已忽略）: ${e.message}")
        }
    }

    /** 解析上报目标：本机 Hub / 连接服务器（remote）/ 不上报（local）。 */
    private fun resolveTarget(prefs: UserPrefs): String? = when (prefs.serverRole) {
        ServerRole.HUB -> "http://127.0.0.1:${prefs.hubPort}"
        ServerRole.REMOTE -> prefs.serverUrl.trim().trimEnd('/').ifBlank { null }
        else -> null // LOCAL：不上报
    }
}
