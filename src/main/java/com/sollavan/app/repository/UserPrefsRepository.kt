/*
 * Keeps one UserPrefs snapshot in step with a Preferences DataStore. Construction blocks until
 * missing defaults are written and the first snapshot is loaded. After that, a collector on the IO
 * scope republishes every DataStore change into prefsFlow. Settings change through update, which
 * derives the next snapshot from the current one, writes every key and publishes the result.
 * Numeric fields are stored as Float and widened to Double on read.
 */
package com.sollavan.app.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sollavan.app.domain.UserPrefs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * DataStore 持久化封装：把零散 Preference Key 统一包成一个 UserPrefs 视图。
 */
class UserPrefsRepository(context: Context) {

    private val ds: DataStore<Preferences> = context.dataStore
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope's other
     * children.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _prefs = MutableStateFlow(UserPrefs())
    val prefsFlow: StateFlow<UserPrefs> = _prefs.asStateFlow()

    init {
        // Blocks the constructing thread until the reads and writes finish, so prefsFlow's first
        // value reflects stored data rather than bare UserPrefs() defaults.
        runBlocking {
            // 首次写入默认值
            val current = ds.data.first()
            // Only an absent key is seeded, so an empty package set saved by the user stays empty.
            if (current[K.PACKAGES] == null) {
                ds.edit { it[K.PACKAGES] = DEFAULT_PACKAGES }
            }
            // A blank or missing id gets "hr-" plus the first 8 characters of a random UUID,
            // giving 11 characters in all.
            if (current[K.DEVICE_ID].isNullOrBlank()) {
                ds.edit { it[K.DEVICE_ID] = "hr-" + UUID.randomUUID().toString().take(8) }
            }
            // Read again because `current` predates the two edits above.
            _prefs.value = read(ds.data.first())
        }
        scope.launch {
            // Every emission overwrites the snapshot, including the one that follows update's own
            // edit.
            ds.data.collect { prefs -> _prefs.value = read(prefs) }
        }
    }

    /**
     * Absent keys fall back to literals, for example priceMax becomes 200.0 and hubPort becomes
     * 8765.
     */
    private fun read(p: Preferences) = UserPrefs(
        routeKeywords = p[K.ROUTE_KEYWORDS]?.toList().orEmpty(),
        priceMin = (p[K.PRICE_MIN] ?: 0f).toDouble(),
        priceMax = (p[K.PRICE_MAX] ?: 200f).toDouble(),
        maxPickupKm = (p[K.MAX_PICKUP] ?: 5f).toDouble(),
        minMatchScore = p[K.MIN_SCORE] ?: 60,
        ttsEnabled = p[K.TTS] ?: true,
        highwaySilence = p[K.HIGHWAY_SILENCE] ?: true,
        monitoredPackages = p[K.PACKAGES] ?: DEFAULT_PACKAGES,
        homeAddress = p[K.HOME] ?: "",
        workAddress = p[K.WORK] ?: "",
        maxDetourRatio = p[K.MAX_DETOUR]?.toDouble() ?: 1.4,
        serverRole = p[K.SERVER_ROLE] ?: "local",
        hubPort = p[K.HUB_PORT] ?: 8765,
        serverUrl = p[K.SERVER_URL] ?: "",
        serverToken = p[K.SERVER_TOKEN] ?: "",
        deviceName = p[K.DEVICE_NAME] ?: "",
        deviceId = p[K.DEVICE_ID] ?: "",
    )

    suspend fun update(block: UserPrefs.() -> UserPrefs) {
        // The block transforms whatever snapshot was last published, not a fresh DataStore read.
        val next = _prefs.value.block()
        ds.edit { p ->
            p[K.ROUTE_KEYWORDS] = next.routeKeywords.toSet()
            // Narrowing to Float loses precision: a maxDetourRatio of 1.4 reads back as about
            // 1.3999999762.
            p[K.PRICE_MIN] = next.priceMin.toFloat()
            p[K.PRICE_MAX] = next.priceMax.toFloat()
            p[K.MAX_PICKUP] = next.maxPickupKm.toFloat()
            p[K.MIN_SCORE] = next.minMatchScore
            p[K.TTS] = next.ttsEnabled
            p[K.HIGHWAY_SILENCE] = next.highwaySilence
            p[K.PACKAGES] = next.monitoredPackages
            p[K.HOME] = next.homeAddress
            p[K.WORK] = next.workAddress
            p[K.MAX_DETOUR] = next.maxDetourRatio.toFloat()
            p[K.SERVER_ROLE] = next.serverRole
            p[K.HUB_PORT] = next.hubPort
            p[K.SERVER_URL] = next.serverUrl
            p[K.SERVER_TOKEN] = next.serverToken
            p[K.DEVICE_NAME] = next.deviceName
            p[K.DEVICE_ID] = next.deviceId
        }
        // Publishes at once rather than waiting for the collector to see the edit.
        _prefs.value = next
    }

    private companion object {
        /**
         * Taken from UserPrefs() so the first-run seed and read's fallback use the same set.
         */
        val DEFAULT_PACKAGES = UserPrefs().monitoredPackages
    }

    /**
     * These strings are the stored key names; renaming one leaves its saved value unread.
     */
    private object K {
        val ROUTE_KEYWORDS = stringSetPreferencesKey("route_keywords")
        val PRICE_MIN = floatPreferencesKey("price_min")
        val PRICE_MAX = floatPreferencesKey("price_max")
        val MAX_PICKUP = floatPreferencesKey("max_pickup_km")
        val MIN_SCORE = intPreferencesKey("min_match_score")
        val TTS = booleanPreferencesKey("tts_enabled")
        val HIGHWAY_SILENCE = booleanPreferencesKey("highway_silence")
        val PACKAGES = stringSetPreferencesKey("monitored_packages")
        val HOME = stringPreferencesKey("home_address")
        val WORK = stringPreferencesKey("work_address")
        val MAX_DETOUR = floatPreferencesKey("max_detour_ratio")
        val SERVER_ROLE = stringPreferencesKey("server_role")
        val HUB_PORT = intPreferencesKey("hub_port")
        val SERVER_URL = stringPreferencesKey("server_url")
        val SERVER_TOKEN = stringPreferencesKey("server_token")
        val DEVICE_NAME = stringPreferencesKey("device_name")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
