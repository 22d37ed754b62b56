/*
 * Builds an HTTP Basic header value: a fixed user, the token as password, and unwrapped Base64.
 */
package com.sollavan.app.hub

import android.util.Base64

/** 连接码 = Basic 密码(用户名固定 sollavan)，连接码即鉴权凭据 */
fun basicAuthHeader(token: String): String {
    val raw = "sollavan:$token"
    val b64 = Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    return "Basic $b64"
}
