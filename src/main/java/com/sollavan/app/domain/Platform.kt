/*
 * Ties each ride-hailing app's package name to a display label and a short tag, and looks entries
 * up by exact package match.
 */
package com.sollavan.app.domain

/**
 * 网约车平台：包名、显示名与简称。
 */
enum class Platform(val pkg: String, val label: String, val shortTag: String) {
    HELLO("com.jingyao.easybike", "哈啰顺风车", "哈啰"),
    DIDI("com.sdu.didi.psnger", "滴滴顺风车", "滴滴"),
    DIDA("com.didapinche", "嘀嗒出行", "嘀嗒"),
    AMAP("com.autonavi.minimap", "高德顺风车", "高德"),
    YIWEI("com.sxm.yiwei", "一喂顺风车", "一喂");

    companion object {
        /**
         * A null or unknown package gives null.
         */
        fun fromPackage(pkg: String?): Platform? = values().firstOrNull { it.pkg == pkg }
    }
}
