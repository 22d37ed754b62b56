/*
 * Creates the shared repositories, speaker, rule engine and uploader once in onCreate, and other
 * components reach them through this class. A coroutine on the application scope collects the
 * preferences flow and applies each emitted value through manageByRole, which picks one of three
 * states: a running hub server, remote dashboard polling, or neither. The nullable hubServer field
 * records whether a server is currently running, so repeated emissions do not start a second one.
 */
package com.sollavan.app

import android.app.Application
import android.util.Log
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.engine.RuleEngine
import com.sollavan.app.hub.HubInbox
import com.sollavan.app.hub.HubServer
import com.sollavan.app.hub.OrderUploader
import com.sollavan.app.hub.RemoteDashboardSource
import com.sollavan.app.hub.ServerRole
import com.sollavan.app.repository.OrderRepository
import com.sollavan.app.repository.UserPrefsRepository
import com.sollavan.app.route.AmapRouteMatcher
import com.sollavan.app.speaker.OrderSpeaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 全局单例容器 —— 持有仓库、规则引擎、朗读器等，
 * 各组件通过它获取共享实例。
 *
 * 启动时监听 [UserPrefs.serverRole]，在主机/远程间切换时
 * 自动启动/停止 Hub HTTP 服务或远程看板轮询。
 */
class SollaVanApplication : Application() {

    /**
     * Assigned only in onCreate; reading these before that throws
     * UninitializedPropertyAccessException, and the private setter keeps other classes from
     * replacing them.
     */
    lateinit var userPrefsRepo: UserPrefsRepository
        private set
    lateinit var orderRepo: OrderRepository
        private set
    lateinit var speaker: OrderSpeaker
        private set
    lateinit var ruleEngine: RuleEngine
        private set

    /** 订单上传器 —— 见 [OrderUploader] */
    lateinit var orderUploader: OrderUploader
        private set

    /** Hub 服务写入的收件箱 */
    val hubInbox = HubInbox()

    /** 远程看板客户端 —— 远程角色下轮询 Hub */
    val remoteSource = RemoteDashboardSource()

    /**
     * Non-null only while a HubServer was constructed and started without throwing; manageByRole
     * reads it to decide whether to start or stop.
     */
    private var hubServer: HubServer? = null

    /** 全局协程域 —— 用于让远程看板轮询和 role 监听长期存活 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        userPrefsRepo = UserPrefsRepository(this)
        orderRepo = OrderRepository()
        speaker = OrderSpeaker(this)
        // The rule engine gets the live prefs flow rather than a snapshot, plus a route matcher
        // built on the application context.
        ruleEngine = RuleEngine(userPrefsRepo.prefsFlow, AmapRouteMatcher(this))
        orderUploader = OrderUploader()

        // 监听 role 变化，自动起停 Hub 服务 / 远程看板轮询
        appScope.launch {
            // A StateFlow collection never completes and first delivers the current value, so the
            // stored role takes effect at startup. manageByRole therefore runs on a Default
            // dispatcher thread, not the main thread.
            userPrefsRepo.prefsFlow.collect { p -> manageByRole(p) }
        }
    }

    private fun manageByRole(p: UserPrefs) {
        when (p.serverRole) {
            ServerRole.HUB -> {
                // Polling is stopped first so a device in the hub role never also polls.
                remoteSource.stop()
                // The null check makes repeated "hub" emissions from unrelated pref changes
                // no-ops, so a new hubPort or serverToken only applies after leaving and
                // re-entering the hub role.
                if (hubServer == null) {
                    try {
                        // The field is assigned only after start() returns; if the constructor or
                        // start() throws, the catch clears it so a later emission can try again.
                        hubServer = HubServer(hubInbox, p.hubPort, p.serverToken).apply { start() }
                        Log.i("SollaVan", "Hub 服务已启动，端口 ${p.hubPort}")
                    } catch (e: Exception) {
                        Log.e("SollaVan", "Hub 服务启动失败: ${e.message}")
                        hubServer = null
                    }
                }
            }
            ServerRole.REMOTE -> {
                // remote 只做看板，不开 HTTP 服务
                if (hubServer != null) {
                    try {
                        // Errors from stop() are ignored so the field is still cleared and the
                        // role switch goes on.
                        hubServer?.stop()
                    } catch (e: Exception) {
                    }
                    hubServer = null
                    Log.i("SollaVan", "Hub 服务已停止")
                }
                // Runs on every emission while in the remote role, including ones caused by
                // unrelated preference changes, each time with the current URL and token.
                remoteSource.start(p.serverUrl, p.serverToken, appScope)
                Log.i("SollaVan", "远程看板轮询已启动：${p.serverUrl}")
            }
            else -> {
                // Any other role stops both the hub server and polling.
                if (hubServer != null) {
                    try {
                        hubServer?.stop()
                    } catch (e: Exception) {
                    }
                    hubServer = null
                    Log.i("SollaVan", "Hub 服务已停止")
                }
                remoteSource.stop()
            }
        }
    }

    val prefs: StateFlow<UserPrefs> get() = userPrefsRepo.prefsFlow

    companion object {
        /**
         * Throws ClassCastException if app is not a SollaVanApplication.
         */
        fun from(app: Application): SollaVanApplication = app as SollaVanApplication
    }
}
