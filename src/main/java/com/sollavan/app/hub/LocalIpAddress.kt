package com.sollavan.app.hub

import java.net.Inet4Address
import java.net.NetworkInterface

/** 本机第一个处于启用状态、非回环网卡上的 IPv4 地址；没有时返回 null。 */
fun getLocalIpAddress(): String? =
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress
