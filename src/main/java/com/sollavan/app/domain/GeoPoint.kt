package com.sollavan.app.domain

/** 经纬度坐标 */
data class GeoPoint(val lat: Double, val lng: Double)
