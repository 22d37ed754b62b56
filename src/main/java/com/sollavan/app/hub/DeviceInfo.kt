/*
 * Pairs a device id with the milliseconds since its last activity, as HubInbox.devices fills it.
 */
package com.sollavan.app.hub

data class DeviceInfo(val deviceId: String, val lastSeenMs: Long)
