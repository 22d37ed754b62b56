package com.sollavan.app.domain

/** 用户偏好 */
data class UserPrefs(
    val routeKeywords: List<String> = emptyList(),   // 目的地关键词
    val priceMin: Double = 0.0,
    val priceMax: Double = 200.0,
    val maxPickupKm: Double = 5.0,
    val minMatchScore: Int = 60,
    val ttsEnabled: Boolean = true,                 // 语音播报（总开关）
    val highwaySilence: Boolean = true,             // 高速模式静默
    /** 监听的平台包名集合（默认全部平台） */
    val monitoredPackages: Set<String> = setOf(
        "com.jingyao.easybike", "com.sdu.didi.psnger", "com.didapinche",
        "com.autonavi.minimap", "com.sxm.yiwei",
    ),
    /** 常去位置（地址），默认为空。 */
    val homeAddress: String = "",
    val workAddress: String = "",
    /** 绕路比例阈值，默认 1.4。 */
    val maxDetourRatio: Double = 1.4,
    /** 主控机模式，默认 "local" */
    val serverRole: String = "local",
    /** 主控机监听端口 */
    val hubPort: Int = 8765,
    /** 远程主控机地址 */
    val serverUrl: String = "",
    /** 共享令牌 */
    val serverToken: String = "",
    /** 设备名 */
    val deviceName: String = "",
    /** 设备标识 */
    val deviceId: String = "",
)
