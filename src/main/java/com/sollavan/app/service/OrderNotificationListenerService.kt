/*
 * Turns status-bar notifications from ticked platforms into orders. The title and text fields are
 * joined and parsed, and the result is scored on the app scope. Orders that pass are stored, may
 * be spoken, and go to the uploader. A companion reference to the connected instance lets
 * refresh() send notifications still on the bar down the same path.
 */
package com.sollavan.app.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.sollavan.app.SollaVanApplication
import com.sollavan.app.domain.Platform
import com.sollavan.app.parse.OrderParser
import kotlinx.coroutines.launch

/**
 * 读取已勾选平台的通知：解析成订单，经 RuleEngine 打分，达标的入库、朗读并上报。
 */
class OrderNotificationListenerService : NotificationListenerService() {

    override fun onListenerConnected() {
        connected = this
    }

    override fun onListenerDisconnected() {
        // The reference is cleared only while it still names this instance, so a newer connected
        // listener is not dropped.
        if (connected === this) connected = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        handle(sbn)
    }

    private fun handle(sbn: StatusBarNotification) {
        val platform = Platform.fromPackage(sbn.packageName) ?: return
        val app = application as SollaVanApplication
        if (platform.pkg !in app.prefs.value.monitoredPackages) return
        val extras = sbn.notification.extras
        // Title, text and big text often repeat the same words. Blank ones are skipped and
        // duplicates removed before joining with spaces.
        val text = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT)
            .mapNotNull { extras.getCharSequence(it)?.toString()?.takeIf(String::isNotBlank) }
            .distinct()
            .joinToString(" ")
        // 同一通知、同一文本得到同一 id，仓库据此去重
        val order = OrderParser.parse(platform, text, "${sbn.key}|${text.hashCode()}") ?: return
        app.appScope.launch {
            if (!app.ruleEngine.evaluate(order)) return@launch
            app.orderRepo.add(order)
            val prefs = app.prefs.value
            // Speech needs TTS on and highway silence off. Storing and uploading happen either
            // way.
            if (prefs.ttsEnabled && !prefs.highwaySilence) app.speaker.speak(order)
            app.orderUploader.upload(order, prefs)
        }
    }

    companion object {
        @Volatile
        private var connected: OrderNotificationListenerService? = null

        /** 让已连接的监听服务重新读取仍在通知栏的通知。 */
        fun refresh() {
            val service = connected ?: return
            service.activeNotifications?.forEach(service::handle)
        }
    }
}
