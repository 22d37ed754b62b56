/*
 * Wraps the private "filters" SharedPreferences file in typed properties. Each getter gives its
 * own default, and each setter writes with apply(), so a read that follows in the same process
 * already sees the new value.
 */
package com.sollavan.app.ui.screens

import android.content.Context
import android.content.SharedPreferences

/** 筛选面板 SettingsSection() 的设置，保存在 SharedPreferences。 */
object PrefsManager {
    fun client(ctx: Context) = Client(ctx.getSharedPreferences("filters", Context.MODE_PRIVATE))

    /**
     * Every property reads from sp on each access and holds no cached copy, so several Clients
     * over the same file agree.
     */
    class Client(private val sp: SharedPreferences) {
        var freightKeywords: String
            get() = sp.getString("freight_keywords", "") ?: ""
            set(v) = sp.edit().putString("freight_keywords", v).apply()
        // Stored as an Int count of cents, so 12.5 yuan would be written as 1250.
        var priceMinCent: Int
            get() = sp.getInt("price_min_cent", 0)
            set(v) = sp.edit().putInt("price_min_cent", v).apply()
        /** Int.MAX_VALUE = 不设上限 */
        var priceMaxCent: Int
            get() = sp.getInt("price_max_cent", Int.MAX_VALUE)
            set(v) = sp.edit().putInt("price_max_cent", v).apply()
        var maxPickupKm: Int
            get() = sp.getInt("max_pickup_km", 50)
            set(v) = sp.edit().putInt("max_pickup_km", v).apply()
        var minScore: Int
            get() = sp.getInt("min_score", 40)
            set(v) = sp.edit().putInt("min_score", v).apply()
        var ttsEnabled: Boolean
            get() = sp.getBoolean("tts_enabled", true)
            set(v) = sp.edit().putBoolean("tts_enabled", v).apply()
        var highwayMode: Boolean
            get() = sp.getBoolean("highway_mode", false)
            set(v) = sp.edit().putBoolean("highway_mode", v).apply()
    }
}
