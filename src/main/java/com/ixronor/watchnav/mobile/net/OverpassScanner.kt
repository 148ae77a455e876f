/*
 * Queries the Overpass API for traffic signals, speed and red-light cameras, and road ways with
 * their speed limits, either around one point or along points sampled from a route. A route scan
 * samples the geometry every 250 m up to a distance cap and splits the samples into overlapping
 * groups. It runs one query per group, with at most two in flight through the shared semaphore.
 * Each query tries the endpoints in turn and parses the first successful response into POIs and
 * speed segments. Results from all groups are merged: POIs are deduplicated by distance with
 * cameras kept first, and segments are deduplicated by a key.
 */
package com.ixronor.watchnav.mobile.net

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.OsmPoi
import com.ixronor.watchnav.mobile.model.RoadSpeedSegment
import com.ixronor.watchnav.shared.HazardType
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Quét hạ tầng từ OpenStreetMap (Overpass) — đèn, camera, maxspeed.
 * Dùng semaphore 2 request song song + sample mỗi ~250m + endpoint dự phòng.
 */
object OverpassScanner {

    /**
     * Tried in list order; the second is reached only when the first throws or answers with a
     * non-success status.
     */
    private val ENDPOINTS = listOf(
        "https://overpass-api.de/api/interpreter",
        "https://lz4.overpass-api.de/api/interpreter",
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Two permits shared by every route chunk query; scanAround calls runQuery directly and does
     * not take a permit.
     */
    internal val gate = Semaphore(2)

    data class OsmRouteMetadata(
        val pois: List<OsmPoi>,
        val speedSegments: List<RoadSpeedSegment>,
    )

    suspend fun scanAround(center: GeoPoint, radiusM: Int = 1500): OsmRouteMetadata? =
        withContext(Dispatchers.IO) {
            // A single point uses the same radius for signals, cameras and ways.
            runQuery(buildQuery(listOf(center), radiusM, radiusM, radiusM))
        }

    suspend fun scanAlongRoute(
        geometry: List<GeoPoint>,
        maxMeters: Double = 15_000.0,
    ): OsmRouteMetadata? = withContext(Dispatchers.IO) {
        val samples = sampleByDistance(geometry, 250.0, maxMeters)
        if (samples.isEmpty()) return@withContext null
        // Windows of 12 with step 11 share one edge point with their neighbour; for example, 30
        // samples give windows starting at 0, 11 and 22, and the last one holds 8 points.
        val chunks = samples.windowed(12, step = 11, partialWindows = true)

        // A failed chunk comes back null and is dropped, so a partial result is returned when at
        // least one chunk succeeds.
        val results = coroutineScope {
            chunks.map { chunk ->
                async { gate.withPermit { runQuery(buildQuery(chunk, 60, 120, 70)) } }
            }.awaitAll()
        }.filterNotNull()

        if (results.isEmpty()) return@withContext null
        // Overlapping chunks can return the same way more than once, so segments with the same
        // first point, point count and limit are kept only once.
        OsmRouteMetadata(
            pois = dedupePois(results.flatMap { it.pois }),
            speedSegments = results.flatMap { it.speedSegments }.distinctBy { seg ->
                "${seg.points.first().lat},${seg.points.first().lon},${seg.points.size},${seg.maxSpeedKmh}"
            },
        )
    }

    /** Ưu tiên cảnh báo nặng khi trùng vị trí */
    private fun rank(t: HazardType) = when (t) {
        HazardType.RED_LIGHT_CAMERA -> 0
        HazardType.SPEED_CAMERA -> 1
        else -> 2
    }

    fun dedupePois(raw: List<OsmPoi>): List<OsmPoi> {
        val out = mutableListOf<OsmPoi>()
        // Sorting puts red-light cameras first, then speed cameras, then the rest, so the
        // higher-ranked POI survives a clash; the stable sort keeps input order within a rank.
        for (p in raw.sortedBy { rank(it.type) }) {
            // For example, a traffic light 20 m from a kept speed camera is dropped because it is
            // under 32 m, but two speed cameras 20 m apart both stay because camera pairs use 15
            // m.
            val tooClose = out.any { e ->
                val d = e.point.distanceToMeters(p.point)
                // Hai camera chỉ gộp khi quá sát (<15m); các trường hợp khác gộp trong 32m
                val bothCam = rank(e.type) < 2 && rank(p.type) < 2
                if (bothCam) d < 15.0 else d < 32.0
            }
            if (!tooClose) out.add(p)
        }
        return out
    }

    internal fun buildQuery(
        points: List<GeoPoint>,
        signalsR: Int,
        camerasR: Int,
        waysR: Int,
    ): String {
        // Locale.US keeps a dot as the decimal separator; all points go into one comma list, so
        // every around filter covers them all.
        val coords = points.joinToString(",") { String.format(Locale.US, "%.5f,%.5f", it.lat, it.lon) }
        return """
            [out:json][timeout:20];
            (
              node["highway"="traffic_signals"](around:$signalsR,$coords);
              node["highway"="speed_camera"](around:$camerasR,$coords);
              node["enforcement"](around:$camerasR,$coords);
              node["man_made"="surveillance"]["surveillance:zone"="traffic"](around:$camerasR,$coords);
              way["highway"~"^(motorway|trunk|primary|secondary|tertiary|residential|unclassified)${'$'}"](around:$waysR,$coords);
            );
            out body geom;
        """.trimIndent()
    }

    /**
     * Makes blocking network calls; both public scanners call it on Dispatchers.IO.
     */
    internal fun runQuery(query: String): OsmRouteMetadata? {
        for (endpoint in ENDPOINTS) {
            try {
                val req = Request.Builder()
                    .url(endpoint)
                    .header("User-Agent", "DongHoWatchNav/4.0")
                    .post(FormBody.Builder().add("data", query).build())
                    .build()
                // use closes the response; return@use on a failed status or missing body moves on
                // to the next endpoint, as does any exception, including one thrown from parse.
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    // A null from parse is returned here directly, so the remaining endpoints are
                    // not tried in that case.
                    return parse(resp.body?.string() ?: return@use)
                }
            } catch (_: Exception) {
                // endpoint tiếp theo
            }
        }
        return null
    }

    private fun parse(body: String): OsmRouteMetadata? {
        // A body without an elements array gives null; a body that is not JSON throws, which
        // runQuery catches.
        val elements = JSONObject(body).optJSONArray("elements") ?: return null
        val pois = mutableListOf<OsmPoi>()
        val segs = mutableListOf<RoadSpeedSegment>()
        val seenIds = HashSet<String>()

        for (i in 0 until elements.length()) {
            val el = elements.getJSONObject(i)
            val type = el.optString("type")
            val key = "$type:${el.optLong("id")}"
            // Repeated type and id pairs in one response are skipped.
            if (!seenIds.add(key)) continue
            val tags = el.optJSONObject("tags") ?: continue

            if (type == "node") {
                val lat = el.optDouble("lat", Double.NaN)
                val lon = el.optDouble("lon", Double.NaN)
                if (lat.isNaN() || lon.isNaN()) continue
                classifyNode(tags, GeoPoint(lat, lon))?.let { pois.add(it) }
            } else if (type == "way") {
                val hw = tags.optString("highway")
                // Takes the first non-blank value among maxspeed, maxspeed:car, maxspeed:forward
                // and maxspeed:backward.
                val maxRaw = tags.optString("maxspeed")
                    .ifBlank { tags.optString("maxspeed:car") }
                    .ifBlank { tags.optString("maxspeed:forward") }
                    .ifBlank { tags.optString("maxspeed:backward") }
                val maxSpd = parseMaxSpeed(maxRaw)
                val geom = el.optJSONArray("geometry") ?: continue
                val pts = ArrayList<GeoPoint>(geom.length())
                for (g in 0 until geom.length()) {
                    val gp = geom.getJSONObject(g)
                    // getDouble throws on a missing coordinate, which aborts the whole parse for
                    // this response.
                    pts += GeoPoint(gp.getDouble("lat"), gp.getDouble("lon"))
                }
                if (pts.size < 2) continue
                // Chỉ lưu way có tốc độ hoặc có thẻ highway
                if (maxSpd != null || hw.isNotBlank()) {
                    // A way with a highway tag but no usable limit is stored with a limit of 0.
                    segs += RoadSpeedSegment(pts, maxSpd ?: 0)
                }
            }
        }
        // POIs are deduplicated within each response and again after the chunks are merged.
        return OsmRouteMetadata(dedupePois(pois), segs)
    }

    private fun classifyNode(tags: JSONObject, pt: GeoPoint): OsmPoi? {
        val hw = tags.optString("highway")
        val enf = tags.optString("enforcement")
        val man = tags.optString("man_made")
        val zone = tags.optString("surveillance:zone")
        val maxSpd = parseMaxSpeed(tags.optString("maxspeed"))
        // The order decides ties: a node tagged both highway=traffic_signals and
        // enforcement=traffic_signals becomes a red-light camera, not a plain light.
        return when {
            enf.contains("traffic_signals") || enf.contains("red_light") ->
                OsmPoi(HazardType.RED_LIGHT_CAMERA, pt, maxSpd, "Cam đèn đỏ")
            hw == "speed_camera" || enf.contains("maxspeed") || enf.contains("average_speed") ->
                OsmPoi(HazardType.SPEED_CAMERA, pt, maxSpd, if (maxSpd != null) "Cam tốc độ $maxSpd" else "Cam tốc độ")
            man == "surveillance" && zone == "traffic" ->
                OsmPoi(HazardType.SPEED_CAMERA, pt, maxSpd, "Camera giao thông")
            hw == "traffic_signals" ->
                // Đèn giao thông thường
                OsmPoi(HazardType.TRAFFIC_LIGHT, pt, null, "Đèn giao thông")
            enf.isNotBlank() ->
                // Có thẻ enforcement khác → coi là camera
                OsmPoi(HazardType.SPEED_CAMERA, pt, maxSpd, "Camera giám sát")
            else -> null
        }
    }

    /**
     * Examples: "30 mph" gives 48.28 and rounds to 48; "50;60" uses 50; text without a leading
     * number gives null; results outside 5 to 130 give null.
     */
    private fun parseMaxSpeed(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        val firstPart = raw.substringBefore(';').trim()
        val m = Regex("""^\s*(\d{1,3})\s*(mph|km/h|kmh)?\s*$""", RegexOption.IGNORE_CASE)
            .find(firstPart) ?: return null
        val v = m.groupValues[1].toDouble()
        val unit = m.groupValues[2]
        val kmh = if (unit.equals("mph", true)) (v * 1.609344) else v
        return kmh.roundToInt().takeIf { it in 5..130 }
    }

    /**
     * Keeps the first vertex, then each vertex where the distance since the last sample reaches
     * stepM, and stops once the running total reaches maxM. For example, with vertices 100 m apart
     * and a 250 m step, samples fall at 0, 300 and 600 m, because spacing snaps to vertices.
     */
    internal fun sampleByDistance(
        geometry: List<GeoPoint>,
        stepM: Double,
        maxM: Double,
    ): List<GeoPoint> {
        if (geometry.isEmpty()) return emptyList()
        val out = ArrayList<GeoPoint>()
        out.add(geometry.first())
        var acc = 0.0
        var total = 0.0
        for (i in 1 until geometry.size) {
            val d = geometry[i - 1].distanceToMeters(geometry[i])
            acc += d
            total += d
            if (acc >= stepM) {
                out.add(geometry[i])
                acc = 0.0
            }
            if (total >= maxM) break
        }
        // The final vertex is appended only when the cap was not reached, so a capped route ends
        // at its last sampled vertex.
        if (out.last() != geometry.last() && total < maxM) out.add(geometry.last())
        return out
    }
}
