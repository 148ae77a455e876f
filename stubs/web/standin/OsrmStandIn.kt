// Stand-in for the OSRM route API (routing.openstreetmap.de/routed-car and router.project-osrm.org,
// /route/v1/driving/lon,lat;lon,lat): shortest path over the ways of data/osm.json.
package standin

import java.util.PriorityQueue
import org.json.JSONArray
import org.json.JSONObject

class OsrmStandIn(osm: JSONObject) {

    private class Way(val name: String, val ref: String, val speedKmh: Double)
    private class Edge(val to: Int, val way: Int, val len: Double)
    private class Seg(val a: Int, val b: Int, val way: Int)
    private class Snap(val seg: Seg, val at: Pt, val offset: Double)

    private val ways = ArrayList<Way>()
    private val nodes = ArrayList<Pt>()
    private val adj = ArrayList<MutableList<Edge>>()
    private val segs = ArrayList<Seg>()

    init {
        // Ways join where they share a vertex (as OSM ways share nodes): the crossings split them.
        val index = HashMap<String, Int>()
        val els = osm.getJSONArray("elements")
        for (i in 0 until els.length()) {
            val el = els.getJSONObject(i)
            if (el.optString("type") != "way") continue
            val tags = el.optJSONObject("tags") ?: continue
            val hw = tags.optString("highway")
            if (hw !in DEFAULT_SPEED) continue
            val speed = tags.optString("maxspeed").trim().toDoubleOrNull() ?: DEFAULT_SPEED.getValue(hw)
            ways += Way(tags.optString("name"), tags.optString("ref"), speed)
            val geom = el.getJSONArray("geometry")
            var prev = -1
            for (g in 0 until geom.length()) {
                val p = Pt(geom.getJSONObject(g).getDouble("lat"), geom.getJSONObject(g).getDouble("lon"))
                val id = index.getOrPut("%.7f,%.7f".format(java.util.Locale.US, p.lat, p.lon)) {
                    nodes += p; adj += mutableListOf<Edge>(); nodes.size - 1
                }
                if (prev >= 0 && prev != id) {
                    val len = Geo.dist(nodes[prev], nodes[id])
                    // Every way gets edges in both directions and oneway tags are never read,
                    // whereas OSRM's car profile keeps one-way streets to their direction.
                    adj[prev] += Edge(id, ways.size - 1, len)
                    adj[id] += Edge(prev, ways.size - 1, len)
                    segs += Seg(prev, id, ways.size - 1)
                }
                prev = id
            }
        }
    }

    /** GET …/route/v1/driving/{coords}?… ; returns (status, json). */
    fun route(coordPath: String, query: Map<String, String>): Pair<Int, JSONObject> {
        val pts = coordPath.removeSuffix(".json").split(';').map { pair ->
            val v = pair.split(',').mapNotNull { it.trim().toDoubleOrNull() }
            // OSRM gives the character position of the fault in this message; here it is always 0.
            if (v.size != 2 || v[0] !in -180.0..180.0 || v[1] !in -90.0..90.0) {
                return 400 to error("InvalidQuery", "Query string malformed close to position 0")
            }
            Pt(v[1], v[0])
        }
        if (pts.size < 2) return 400 to error("InvalidQuery", "At least two coordinates are needed")
        val geometries = query["geometries"] ?: "polyline"
        // OSRM defaults to polyline and also serves polyline6 and geojson; here any format but
        // geojson is refused with 400, so callers must ask for geojson.
        if (geometries != "geojson") {
            return 400 to error("InvalidOptions", "This stand-in answers geometries=geojson only")
        }
        val snaps = pts.map { p ->
            snap(p) ?: return 400 to error("NoSegment", "Could not find a matching segment for coordinate")
        }
        val wantSteps = query["steps"] == "true"
        val overview = query["overview"] ?: "simplified"

        val legs = JSONArray()
        val allCoords = ArrayList<Pt>()
        var total = 0.0
        var totalTime = 0.0
        for (i in 1 until snaps.size) {
            val path = shortestPath(snaps[i - 1], snaps[i])
                ?: return 400 to error("NoRoute", "Impossible route between points")
            val leg = buildLeg(path, wantSteps)
            legs.put(leg)
            total += leg.getDouble("distance"); totalTime += leg.getDouble("duration")
            path.forEach { (p, _) -> if (allCoords.lastOrNull() != p) allCoords += p }
        }
        val route = JSONObject()
            .put("distance", round1(total)).put("duration", round1(totalTime))
            .put("weight", round1(totalTime)).put("weight_name", "routability")
            .put("legs", legs)
        // Both simplified and full get every point here, whereas OSRM generalizes the simplified
        // geometry.
        if (overview != "false") route.put("geometry", lineString(allCoords))
        val waypoints = JSONArray()
        snaps.forEachIndexed { i, s ->
            waypoints.put(JSONObject().put("name", ways[s.seg.way].name).put("hint", "")
                .put("distance", round1(Geo.dist(pts[i], s.at))).put("location", lonLat(s.at)))
        }
        return 200 to JSONObject().put("code", "Ok").put("routes", JSONArray().put(route)).put("waypoints", waypoints)
    }

    /** Nearest point on any road segment; null when the point is far from every road. */
    private fun snap(p: Pt): Snap? {
        var best: Snap? = null
        var bestD = Double.MAX_VALUE
        for (s in segs) {
            val t = Geo.fractionOnSegment(p, nodes[s.a], nodes[s.b])
            val at = Geo.lerp(nodes[s.a], nodes[s.b], t)
            val d = Geo.dist(p, at)
            if (d < bestD) { bestD = d; best = Snap(s, at, t * Geo.dist(nodes[s.a], nodes[s.b])) }
        }
        // OSRM snaps with no distance limit unless radiuses is given; here a coordinate more than
        // 3 km from every segment ends the request with NoSegment.
        return best?.takeIf { bestD <= MAX_SNAP_M }
    }

    /** Dijkstra from one snapped point to another; the result is a list of (point, way index of the edge ending here). */
    private fun shortestPath(from: Snap, to: Snap): List<Pair<Pt, Int>>? {
        val n = nodes.size
        val src = n; val dst = n + 1
        val extra = HashMap<Int, MutableList<Edge>>()
        fun link(u: Int, e: Edge) { extra.getOrPut(u) { mutableListOf() } += e }
        val fLen = Geo.dist(nodes[from.seg.a], nodes[from.seg.b])
        val tLen = Geo.dist(nodes[to.seg.a], nodes[to.seg.b])
        link(src, Edge(from.seg.a, from.seg.way, from.offset))
        link(src, Edge(from.seg.b, from.seg.way, fLen - from.offset))
        link(to.seg.a, Edge(dst, to.seg.way, to.offset))
        link(to.seg.b, Edge(dst, to.seg.way, tLen - to.offset))
        if (from.seg === to.seg) link(src, Edge(dst, from.seg.way, Math.abs(from.offset - to.offset)))
        fun pointOf(u: Int) = when (u) { src -> from.at; dst -> to.at; else -> nodes[u] }

        val dist = HashMap<Int, Double>().apply { put(src, 0.0) }
        val prev = HashMap<Int, Pair<Int, Int>>()
        // Edges weigh their length in metres, so this finds the shortest route. OSRM's car profile
        // picks the route of least weight, mostly travel time plus turn penalties. Duration is
        // only derived afterwards, from each way's speed.
        val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first }).apply { add(0.0 to src) }
        while (queue.isNotEmpty()) {
            val (d, u) = queue.poll()
            if (d > (dist[u] ?: Double.MAX_VALUE)) continue
            if (u == dst) break
            val out = (if (u < n) adj[u] else emptyList<Edge>()) + (extra[u] ?: emptyList())
            for (e in out) {
                val nd = d + e.len
                if (nd < (dist[e.to] ?: Double.MAX_VALUE)) {
                    dist[e.to] = nd; prev[e.to] = u to e.way; queue.add(nd to e.to)
                }
            }
        }
        if (dst !in dist) return null
        val out = ArrayList<Pair<Pt, Int>>()
        var cur = dst
        while (cur != src) {
            val (p, way) = prev.getValue(cur)
            out += pointOf(cur) to way
            cur = p
        }
        out += from.at to from.seg.way
        out.reverse()
        // Drop zero-length hops (a snap that falls on a vertex).
        return out.filterIndexed { i, e -> i == 0 || Geo.dist(out[i - 1].first, e.first) > 0.01 }
    }

    /** One leg: steps start at each change of street name (depart … turn/new name … arrive). */
    private fun buildLeg(path: List<Pair<Pt, Int>>, wantSteps: Boolean): JSONObject {
        // runs of edges on one street: (way index, points)
        val runs = ArrayList<Pair<Int, MutableList<Pt>>>()
        for (i in 1 until path.size) {
            val way = path[i].second
            val last = runs.lastOrNull()
            if (last != null && ways[last.first].name == ways[way].name) last.second += path[i].first
            else runs += way to mutableListOf(path[i - 1].first, path[i].first)
        }
        val steps = JSONArray()
        var total = 0.0
        var totalTime = 0.0
        var bearingBefore = 0.0
        runs.forEachIndexed { i, (wayIdx, pts) ->
            val way = ways[wayIdx]
            val len = (1 until pts.size).sumOf { Geo.dist(pts[it - 1], pts[it]) }
            val time = len / (way.speedKmh / 3.6)
            val bearingAfter = Geo.bearing(pts[0], pts[1])
            val maneuver = JSONObject().put("location", lonLat(pts[0]))
                .put("bearing_before", Math.round(bearingBefore)).put("bearing_after", Math.round(bearingAfter))
            if (i == 0) {
                maneuver.put("type", "depart")
            } else {
                val angle = Geo.turn(bearingBefore, bearingAfter)
                // Only depart, turn, new name and arrive are produced; OSRM also emits continue,
                // fork, merge, end of road, roundabout and other maneuver types.
                maneuver.put("type", if (Math.abs(angle) < STRAIGHT_DEG) "new name" else "turn")
                    .put("modifier", modifier(angle))
            }
            steps.put(step(way, len, time, pts, maneuver))
            total += len; totalTime += time
            bearingBefore = Geo.bearing(pts[pts.size - 2], pts[pts.size - 1])
        }
        val end = path.last().first
        val lastWay = ways[runs.lastOrNull()?.first ?: path.last().second]
        steps.put(step(lastWay, 0.0, 0.0, listOf(end, end), JSONObject().put("type", "arrive")
            .put("location", lonLat(end)).put("bearing_before", Math.round(bearingBefore)).put("bearing_after", 0)))
        if (runs.isEmpty()) {
            // origin and destination snapped to one point: depart and arrive in place
            steps.put(0, step(lastWay, 0.0, 0.0, listOf(end, end), JSONObject().put("type", "depart")
                .put("location", lonLat(end)).put("bearing_before", 0).put("bearing_after", 0)))
        }
        return JSONObject().put("distance", round1(total)).put("duration", round1(totalTime))
            .put("weight", round1(totalTime))
            .put("summary", runs.sortedByDescending { r -> r.second.size }.take(2).joinToString(", ") { ways[it.first].name })
            .put("steps", if (wantSteps) steps else JSONArray())
    }

    private fun step(way: Way, len: Double, time: Double, pts: List<Pt>, maneuver: JSONObject) = JSONObject()
        .put("distance", round1(len)).put("duration", round1(time)).put("weight", round1(time))
        .put("name", way.name).apply { if (way.ref.isNotEmpty()) put("ref", way.ref) }
        .put("mode", "driving").put("driving_side", "right")
        .put("geometry", lineString(pts)).put("maneuver", maneuver)

    private fun modifier(angle: Double): String {
        val a = Math.abs(angle)
        val side = if (angle > 0) "right" else "left"
        return when {
            a < STRAIGHT_DEG -> "straight"
            a < 60 -> "slight $side"
            a < 135 -> side
            a < 170 -> "sharp $side"
            else -> "uturn"
        }
    }

    private fun lineString(pts: List<Pt>) =
        JSONObject().put("type", "LineString").put("coordinates", JSONArray().apply { pts.forEach { put(lonLat(it)) } })

    private fun lonLat(p: Pt) = JSONArray().put(round6(p.lon)).put(round6(p.lat))
    private fun round1(v: Double) = Math.round(v * 10) / 10.0
    private fun round6(v: Double) = Math.round(v * 1e6) / 1e6
    private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

    companion object {
        private const val MAX_SNAP_M = 3_000.0
        private const val STRAIGHT_DEG = 20.0
        /** km/h when a way has no numeric maxspeed; also the set of routable highway classes. */
        private val DEFAULT_SPEED = mapOf(
            "motorway" to 80.0, "trunk" to 60.0, "primary" to 50.0, "secondary" to 45.0,
            "tertiary" to 40.0, "unclassified" to 30.0, "residential" to 30.0,
        )
    }
}
