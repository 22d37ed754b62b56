/*
 * Estimates how much longer a drive from home to work becomes when it passes through an order's
 * start and end, using AMap geocoding and driving routes. compute geocodes the order's two place
 * names and the cached home and work pair. It then asks for four driving distances: home to work,
 * home to the order start, start to end, and end to work. Each lookup runs on the main dispatcher,
 * turns the SDK listener callback into a CompletableDeferred and gives null after 8000 ms; any
 * null makes compute return null. The ratio of the detour total to the direct drive becomes a
 * score from 0 to 50.
 */
package com.sollavan.app.route

import android.content.Context

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.sollavan.app.domain.GeoPoint
import com.sollavan.app.domain.Order
import com.sollavan.app.domain.UserPrefs

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 高德版顺路检测。 */
class AmapRouteMatcher(private val context: Context) : RouteMatcher {

    /**
     * The home and work addresses with their points. Volatile so a pair set on one thread is seen
     * on others. Two first calls may both geocode.
     */
    @Volatile
    private var baseCache: Pair<Pair<String, String>, Pair<LatLonPoint, LatLonPoint>>? = null

    override suspend fun compute(order: Order, prefs: UserPrefs): DetourResult? {
        // Without both addresses there is no base route to compare against.
        if (prefs.homeAddress.isBlank() || prefs.workAddress.isBlank()) return null
        val orderStart = geocode(order.startName ?: return null) ?: return null
        val orderEnd = geocode(order.endName ?: return null) ?: return null
        val (home, work) = getBase(prefs) ?: return null

        val baseDrive = driveMeters(home, work) ?: return null
        // A zero base would make the ratio below infinite or NaN.
        if (baseDrive <= 0) return null
        // The lookups run one after another; with nothing cached that is eight lookups, each of
        // which may wait up to 8000 ms.
        val toTrip = driveMeters(home, orderStart) ?: return null
        val trip = driveMeters(orderStart, orderEnd) ?: return null
        val toBack = driveMeters(orderEnd, work) ?: return null
        val total = toTrip + trip + toBack

        // For example, a base of 10000 m and a total of 12500 m give a ratio of 1.25, baseKm 10.0
        // and detourKm 12.5.
        val ratio = total / baseDrive
        // baseKm and detourKm are the metre distances divided by 1000.
        return DetourResult(
            ratio = ratio,
            score = scoreForRatio(ratio, prefs.maxDetourRatio),
            baseKm = baseDrive / 1000,
            detourKm = total / 1000,
            startPoint = GeoPoint(orderStart.latitude, orderStart.longitude),
            endPoint = GeoPoint(orderEnd.latitude, orderEnd.longitude),
        )
    }

    private suspend fun getBase(prefs: UserPrefs): Pair<LatLonPoint, LatLonPoint>? {
        // The pair is reused while the addresses stay the same; a changed address is geocoded
        // again. A failed lookup is not cached, so it is retried.
        val key = prefs.homeAddress to prefs.workAddress
        // A hit needs both addresses to match, as a pair, the ones that were cached.
        baseCache?.takeIf { it.first == key }?.let { return it.second }
        val h = geocode(prefs.homeAddress) ?: return null
        val w = geocode(prefs.workAddress) ?: return null
        return (h to w).also { baseCache = key to it }
    }

    /** 切到 Main 执行查询；超时返回 null，避免回调不到时永久挂起。 */
    private suspend fun geocode(address: String): LatLonPoint? = withContext(Dispatchers.Main) {
        val deferred = CompletableDeferred<LatLonPoint?>()
        val search = GeocodeSearch(context)
        search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
                // Takes the point of the first address found, or null when the result or its list
                // is empty; rCode is not read.
                deferred.complete(result?.geocodeAddressList?.firstOrNull()?.latLonPoint)
            }
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {}
        })
        search.getFromLocationNameAsyn(GeocodeQuery(address, ""))
        // Gives the callback's value, which may itself be null, or null when no callback arrives
        // within 8000 ms.
        withTimeoutOrNull(8000) { deferred.await() }
    }

    private suspend fun driveMeters(from: LatLonPoint, to: LatLonPoint): Double? = withContext(Dispatchers.Main) {
        val deferred = CompletableDeferred<Double?>()
        val search = RouteSearch(context)
        search.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onDriveRouteSearched(result: DriveRouteResult?, rCode: Int) {
                // compute treats this first path's distance as metres.
                deferred.complete(result?.paths?.firstOrNull()?.distance?.toDouble())
            }
            override fun onBusRouteSearched(result: BusRouteResult?, rCode: Int) {}
            override fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int) {}
            override fun onRideRouteSearched(result: RideRouteResult?, rCode: Int) {}
        })
        search.calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(from, to), 0, null, null, ""))
        withTimeoutOrNull(8000) { deferred.await() }
    }

    /**
     * With maxRatio 1.5 and ratio 1.25: 50 - 0.25 / 0.5 * 40 = 30. A ratio equal to maxRatio gives
     * 10. With ratio 2.0 the raw value is -30, clamped to 0.
     */
    private fun scoreForRatio(ratio: Double, maxRatio: Double): Int = when {
        ratio <= 1.0 -> 50
        // A maximum of 1.0 or less allows no detour, and it also keeps the divisor below from
        // being zero or negative.
        maxRatio <= 1.0 -> 0
        else -> (50 - (ratio - 1.0) / (maxRatio - 1.0) * 40).toInt().coerceAtLeast(0).coerceAtMost(50)
    }
}
