/*
 * Serves a small JSON HTTP API through NanoHTTPD, routing each request by exact URI and method to
 * handlers that read or update the shared HubInbox. serve checks the optional token first, so an
 * unauthorized request never reaches a handler. POST bodies are read by readBody from the
 * content-length header; order batches go through parseIncomingBody and inbox.add, and heartbeats
 * go to inbox.heartbeat. Every reply, errors included, is built by json with a wildcard CORS
 * header.
 */
package com.sollavan.app.hub

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 极简 HTTP 服务：NanoHTTPD 监听 0.0.0.0:port
 *
 * 路径：
 *   POST /api/orders — 上报订单
 *   GET  /api/orders — 拉最近订单
 *   GET  /api/devices — 拉设备列表
 *   POST /api/devices/heartbeat — 设备心跳
 * token 非空时，每个请求都须带上同一共享令牌的 Basic Auth，否则 401。
 */
class HubServer(
    private val inbox: HubInbox,
    port: Int,
    private val token: String = "",
) : NanoHTTPD("0.0.0.0", port) {

    override fun serve(session: IHTTPSession): Response {
        return try {
            when {
                // A blank token disables the check; otherwise the header must equal
                // basicAuthHeader(token) exactly.
                token.isNotBlank() && session.headers["authorization"] != basicAuthHeader(token) ->
                    json(Response.Status.UNAUTHORIZED, "{\"ok\":false,\"error\":\"unauthorized\"}")
                // URI comparison is exact, so /api/orders/ with a trailing slash reaches the
                // not-found branch.
                session.uri == "/api/orders" && session.method == Method.POST -> handlePostOrders(session)
                session.uri == "/api/orders" && session.method == Method.GET  -> handleGetOrders(session)
                session.uri == "/api/devices" && session.method == Method.GET -> handleGetDevices()
                session.uri == "/api/devices/heartbeat" && session.method == Method.POST -> handleHeartbeat(session)
                else -> json(Response.Status.NOT_FOUND, "{\"ok\":false,\"error\":\"not found\"}")
            }
        } catch (e: Exception) {
            Log.w("HubServer", "serve error: ${e.message}")
            // JSONObject.quote escapes the message so quotes or newlines cannot break the JSON; a
            // null message becomes the text null.
            json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":${JSONObject.quote("${e.message}")}}")
        }
    }

    private fun handlePostOrders(session: IHTTPSession): Response {
        val body = readBody(session)
        if (body.isBlank()) return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"empty body\"}")
        // 解析与入库的任何异常都按 bad json 处理；每单都会尝试入库
        val added = try {
            val orders = parseIncomingBody(body, HUB_TTL_MS)
            var anyAdded = false
            // Every parsed order is offered to the inbox even after one succeeds; anyAdded becomes
            // true if at least one add returns true.
            for (o in orders) {
                if (inbox.add(o)) anyAdded = true
            }
            anyAdded
        } catch (e: Exception) {
            Log.w("HubServer", "bad order json: ${e.message}")
            return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":\"bad json\"}")
        }
        // dup is the negation of added, e.g. a batch whose two orders both make add return false
        // gives dup:true, and so does an empty parsed list.
        return json(Response.Status.OK, "{\"ok\":true,\"dup\":${!added}}")
    }

    private fun handleGetOrders(session: IHTTPSession): Response {
        val p = session.parms
        // Missing or non-numeric parameters fall back to defaults: minScore 0, since 0, limit 100;
        // e.g. limit=abc gives 100.
        val minScore = p["minScore"]?.toIntOrNull() ?: 0
        val sinceTs = p["since"]?.toLongOrNull() ?: 0L
        val limit = p["limit"]?.toIntOrNull() ?: 100
        val list = inbox.snapshot(minScore, sinceTs, limit)
        val obj = JSONObject().apply {
            put("serverTime", System.currentTimeMillis())
            put("devices", devicesToJson(inbox.devices()))
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            put("orders", arr)
        }
        return json(Response.Status.OK, obj.toString())
    }

    private fun handleGetDevices(): Response {
        val obj = JSONObject().apply {
            put("serverTime", System.currentTimeMillis())
            put("devices", devicesToJson(inbox.devices()))
        }
        return json(Response.Status.OK, obj.toString())
    }

    private fun handleHeartbeat(session: IHTTPSession): Response {
        val body = readBody(session)
        // Unparsable JSON or a missing deviceId yields an empty id, which skips the inbox; the
        // reply is ok:true either way.
        val deviceId = runCatching { JSONObject(body).optString("deviceId") }.getOrDefault("")
        if (deviceId.isNotBlank()) inbox.heartbeat(deviceId)
        return json(Response.Status.OK, "{\"ok\":true}")
    }

    private fun readBody(session: IHTTPSession): String {
        val lenStr = session.headers["content-length"]
        val len = lenStr?.toIntOrNull() ?: 0
        // A missing, non-numeric or non-positive content-length gives an empty body, which
        // handlePostOrders rejects as empty body.
        if (len <= 0) return ""
        val stream = session.inputStream
        val chunk = ByteArray(8192)
        val out = ByteArrayOutputStream(minOf(len, chunk.size))
        var remaining = len
        while (remaining > 0) {
            // Each read asks for at most 8192 bytes and never past len, e.g. len 10000 needs at
            // least reads of 8192 and 1808.
            val r = stream.read(chunk, 0, minOf(chunk.size, remaining))
            // End of stream before len bytes stops the loop and keeps only what arrived.
            if (r < 0) break
            out.write(chunk, 0, r)
            remaining -= r
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun json(status: Response.Status, body: String): Response =
        newFixedLengthResponse(status, "application/json", body).apply {
            // Any origin may read the response, so pages served from other hosts can call the API.
            addHeader("Access-Control-Allow-Origin", "*")
        }
}
