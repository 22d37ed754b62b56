/*
 * Hands the application's order and preference flows to the UI, and passes user actions on to the
 * repositories and the notification listener service. Preference updates run in viewModelScope, so
 * they are tied to the view model's lifetime.
 */
package com.sollavan.app.ui.viewmodel

import android.content.ComponentName
import android.provider.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sollavan.app.SollaVanApplication
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs
import com.sollavan.app.service.OrderNotificationListenerService

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(private val app: SollaVanApplication) : ViewModel() {

    val orders: StateFlow<List<Order>> = app.orderRepo.orders

    val prefs: StateFlow<UserPrefs> = app.userPrefsRepo.prefsFlow

    fun clearOrders() {
        app.orderRepo.clear()
    }

    fun updatePrefs(block: (UserPrefs) -> UserPrefs) {
        viewModelScope.launch {
            app.userPrefsRepo.update(block)
        }
    }

    /** 让已连接的监听服务重读仍在通知栏的通知；重复的订单由仓库去重。 */
    fun refresh() {
        OrderNotificationListenerService.refresh()
    }

    fun isListenerEnabled(): Boolean {
        val cn = ComponentName(app, OrderNotificationListenerService::class.java)
        // The secure setting lists enabled listener components as flattened names. A substring
        // check against this service's flattened name gives the result, and a missing setting
        // yields false.
        val flat = Settings.Secure.getString(app.contentResolver, "enabled_notification_listeners")
        return flat != null && flat.contains(cn.flattenToString())
    }
}
