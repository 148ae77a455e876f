/*
 * Fetches a driving route between two points from public OSRM servers and turns the JSON reply
 * into an ActiveRoute. fetchRoute starts one request per endpoint at once and keeps the first
 * non-null result. fetchFromEndpoint does one HTTP call and parses the route's geometry and steps.
 * mapManeuver turns each step's OSRM type and modifier into a ManeuverType. Every failure along
 * the way becomes null instead of an exception, so callers only need to check for a missing route.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.RouteStep
import com.ixronor.watchnav.shared.ManeuverType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

object OsrmRouter {
    /**
     * One shared client serves every request; a server that takes more than 6 seconds to connect
     * or to send data fails that request only.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * All entries are raced against each other, so list order does not decide which reply is used.
     */
    internal val ROUTING_ENDPOINTS = listOf(
        "https://routing.openstreetmap.de/routed-car/route/v1/driving",
        "https://router.project-osrm.org/route/v1/driving"
    )

    /**
     * Gọi đồng thời cả 2 endpoint OSRM và lấy kết quả từ server trả về nhanh nhất và không bị lỗi.
     * Không chờ đữ kết quả lũy tiến của cả 2 server.
     */
    suspend fun fetchRoute(origin: GeoPoint, destination: GeoPoint, destinationName: String): ActiveRoute? =
        withContext(Dispatchers.IO) {
            coroutineScope {
                // Each async runs in this coroutineScope, so none outlives fetchRoute.
                val deferreds = ROUTING_ENDPOINTS.map { baseUrl ->
                    async { fetchFromEndpoint(baseUrl, origin, destination, destinationName) }
                }
                var remaining = deferreds.toMutableList()
                var firstValid: ActiveRoute? = null
                try {
                    // When the first request to finish returns null, the loop waits for the next
                    // one; it ends with null only once every request has come back null.
                    while (remaining.isNotEmpty() && firstValid == null) {
                        val (finished, res) = select {
                            // onAwait gives back the Deferred together with its value, so the
                            // finished one can be taken out of the next select.
                            remaining.forEach { d -> d.onAwait { Pair(d, it) } }
                        }
                        remaining.remove(finished)
                        if (res != null) firstValid = res
                    }
                    // Requests that are still running are cancelled once a route is found, which
                    // also cancels their HTTP calls.
                    remaining.forEach { it.cancel() } // Hủy các tác vụ còn lại chưa hoàn tất
                    firstValid
                } catch (e: Exception) {
                    deferreds.forEach { it.cancel() }
                    null
                }
            }
        }

    /**
     * Returns null for HTTP errors, empty bodies, no routes or any parse or network exception.
     */
    private suspend fun fetchFromEndpoint(baseUrl: String, origin: GeoPoint, destination: GeoPoint, destinationName: String): ActiveRoute? {
        return try {
            // OSRM takes coordinates as longitude,latitude pairs joined by ';'. The query asks for
            // full GeoJSON geometry and turn-by-turn steps.
            val url = "$baseUrl/${origin.lon},${origin.lat};${destination.lon},${destination.lat}" +
                    "?overview=full&geometries=geojson&steps=true"
            val req = Request.Builder().url(url).header("User-Agent", "DongHoWatchNav/2.0").build()
            val call = client.newCall(req)
            // Enqueued, so cancelling the coroutine cancels the HTTP call instead of waiting for it.
            suspendCancellableCoroutine<Response> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
                    // If the coroutine was already cancelled when the reply arrives, the
                    // onCancellation lambda closes the response so it does not leak.
                    override fun onResponse(call: Call, response: Response) = cont.resume(response) { _, r, _ -> r.close() }
                })
            }.use { resp ->
                if (!resp.isSuccessful) return null
                val json = JSONObject(resp.body?.string() ?: return null)
                val routes = json.optJSONArray("routes") ?: return null
                if (routes.length() == 0) return null
                // Only the first route is used; alternatives are ignored.
                val route = routes.getJSONObject(0)
                
                // Missing totals default to 0.0 instead of failing.
                val totalDistance = route.optDouble("distance", 0.0)
                val totalDuration = route.optDouble("duration", 0.0)

                // 1. Bóc tách mảng polyline geometry geojson
                val geomCoords = route.getJSONObject("geometry").getJSONArray("coordinates")
                val geometry = ArrayList<GeoPoint>(geomCoords.length())
                for (i in 0 until geomCoords.length()) {
                    val pt = geomCoords.getJSONArray(i)
                    // GeoJSON stores each point as [lon, lat], so index 1 is passed first.
                    geometry.add(GeoPoint(pt.getDouble(1), pt.getDouble(0)))
                }

                // 2. Bóc tách danh sách các điểm chỉ dẫn (Maneuvers)
                val stepsList = mutableListOf<RouteStep>()
                val legs = route.optJSONArray("legs")
                if (legs != null && legs.length() > 0) {
                    // A request with only an origin and a destination gives one leg, so only the
                    // first is read.
                    val leg = legs.getJSONObject(0)
                    val rawSteps = leg.optJSONArray("steps")
                    if (rawSteps != null) {
                        for (i in 0 until rawSteps.length()) {
                            val st = rawSteps.getJSONObject(i)
                            val man = st.getJSONObject("maneuver")
                            val type = man.optString("type", "")
                            val modifier = man.optString("modifier", "")

                            val locArr = man.getJSONArray("location")
                            val stepPoint = GeoPoint(locArr.getDouble(1), locArr.getDouble(0))

                            val rawName = st.optString("name", "").trim()
                            val refName = st.optString("ref", "").trim()
                            
                            val maneuverType = mapManeuver(type, modifier)
                            
                            // The name is picked in order. For example, name "Main St" and ref
                            // "A1" give "Main St (A1)". Name "A1 Road" with ref "A1" gives just
                            // "A1 Road", because the ref is already in it.
                            val streetName = if (maneuverType == ManeuverType.ARRIVE) {
                                destinationName
                            } else if (rawName.isNotEmpty() && refName.isNotEmpty() && !rawName.contains(refName)) {
                                "$rawName ($refName)"
                            } else if (rawName.isNotEmpty()) {
                                rawName
                            } else if (refName.isNotEmpty()) {
                                refName
                            } else {
                                // Steps with no name or ref get a fixed label: one for roundabouts
                                // and one for all other maneuvers.
                                if (maneuverType == ManeuverType.ROUNDABOUT) "Vào vòng xuyến"
                                else "Đi tiếp theo đường chính"
                            }

                            stepsList.add(
                                RouteStep(
                                    maneuver = maneuverType,
                                    streetName = streetName,
                                    distanceMeters = st.optDouble("distance", 0.0),
                                    durationSeconds = st.optDouble("duration", 0.0),
                                    location = stepPoint
                                )
                            )
                        }
                    }
                }

                ActiveRoute(
                    destinationName = destinationName,
                    geometry = geometry,
                    steps = stepsList,
                    totalDistanceMeters = totalDistance,
                    totalDurationSeconds = totalDuration
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun mapManeuver(type: String, modifier: String): ManeuverType {
        // The type is checked before the modifier, so arrivals and roundabouts ignore their
        // direction.
        if (type == "arrive") return ManeuverType.ARRIVE
        if (type == "roundabout turn" || type == "rotary" || type == "roundabout") return ManeuverType.ROUNDABOUT

        // For any other type, only the modifier matters. For example, "turn" with "slight left"
        // gives SLIGHT_LEFT, while "depart", "straight" or an empty modifier gives STRAIGHT.
        return when (modifier) {
            "slight left" -> ManeuverType.SLIGHT_LEFT
            "left" -> ManeuverType.TURN_LEFT
            "sharp left" -> ManeuverType.SHARP_LEFT
            "slight right" -> ManeuverType.SLIGHT_RIGHT
            "right" -> ManeuverType.TURN_RIGHT
            "sharp right" -> ManeuverType.SHARP_RIGHT
            "uturn" -> ManeuverType.UTURN
            else -> ManeuverType.STRAIGHT
        }
    }
}
