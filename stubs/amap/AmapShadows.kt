// Stand-in for AMap's web service under Robolectric (registered in robolectric.properties):
// GeocodeSearch geocodes from places.csv (name, latitude, longitude; an unknown name gives no
// result) and RouteSearch gives the great-circle distance in metres as the drive distance.
// Both answer at once through the listener the caller set.
package stubs.amap

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeAddress
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

private const val SUCCESS = 1000

private val PLACES: Map<String, LatLonPoint> by lazy {
    ShadowGeocodeSearch::class.java.getResourceAsStream("/places.csv")!!.bufferedReader().readLines()
        .filter { it.isNotBlank() }
        .associate { line -> line.split(",").let { it[0].trim() to LatLonPoint(it[1].toDouble(), it[2].toDouble()) } }
}

@Implements(GeocodeSearch::class, isInAndroidSdk = false)
class ShadowGeocodeSearch {
    private var listener: GeocodeSearch.OnGeocodeSearchListener? = null

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setOnGeocodeSearchListener(l: GeocodeSearch.OnGeocodeSearchListener?) {
        listener = l
    }

    @Implementation
    fun getFromLocationNameAsyn(query: GeocodeQuery) {
        // This is an exact lookup of the trimmed name, unlike AMap's geocoder, which resolves
        // free-form addresses.
        val hits = PLACES[query.locationName.trim()]?.let { point ->
            listOf(GeocodeAddress().apply { latLonPoint = point; formatAddress = query.locationName })
        }.orEmpty()
        listener?.onGeocodeSearched(GeocodeResult(query, hits), SUCCESS)
    }
}

@Implements(RouteSearch::class, isInAndroidSdk = false)
class ShadowRouteSearch {
    private var listener: RouteSearch.OnRouteSearchListener? = null

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setRouteSearchListener(l: RouteSearch.OnRouteSearchListener?) {
        listener = l
    }

    @Implementation
    fun calculateDriveRouteAsyn(query: RouteSearch.DriveRouteQuery) {
        // Only distance is set, so duration, steps and tolls stay at their defaults, unlike AMap,
        // whose drive paths carry them from road routing.
        val path = DrivePath().apply { distance = greatCircleMeters(query.fromAndTo.from, query.fromAndTo.to).toFloat() }
        val result = DriveRouteResult().apply { paths = listOf(path); driveQuery = query }
        listener?.onDriveRouteSearched(result, SUCCESS)
    }

    private fun greatCircleMeters(a: LatLonPoint, b: LatLonPoint): Double {
        val (lat1, lat2) = Math.toRadians(a.latitude) to Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }
}
