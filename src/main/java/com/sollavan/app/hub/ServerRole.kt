/*
 * Holds the three role strings stored as serverRole, and label maps any unrecognised string to the
 * local label.
 */
package com.sollavan.app.hub

/**
 * 工作机「服务」角色（serverRole）。决定单子要不要上报、上报到谁。
 */
object ServerRole {
    /** 纯本机：不上报。 */
    const val LOCAL = "local"
    /** 本机做 Hub：上报到本机 Hub（127.0.0.1:hubPort）。 */
    const val HUB = "hub"
    /** 连接服务器：上报到远端 Hub。 */
    const val REMOTE = "remote"

    val ALL = listOf(LOCAL, HUB, REMOTE)

    fun label(role: String): String = when (role) {
        HUB -> "本机做 Hub"
        REMOTE -> "连接服务器"
        else -> "纯本机"
    }
}
