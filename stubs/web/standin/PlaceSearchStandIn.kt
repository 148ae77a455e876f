// Stand-in for place search: Photon (photon.komoot.io/api/?q=&limit=&lat=&lon=) and Nominatim
// (nominatim.openstreetmap.org/search?format=json&limit=&countrycodes=&q=), over the gazetteer data/places.json.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers Photon and Nominatim search requests from one gazetteer JSON. A place matches only when
 * every accent-folded query word occurs as a substring of its joined name and address text, and
 * one shared search feeds both response builders.
 */
class PlaceSearchStandIn(data: JSONObject) {

    private class Place(
        val id: Long, val name: String, val street: String, val houseNumber: String,
        val type: String, val point: Pt,
    )

    private val district = data.optString("district")
    private val city = data.optString("city")
    private val country = data.optString("country")
    private val countryCode = data.optString("countrycode").lowercase()
    private val places = data.getJSONArray("places").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Place(it.getLong("id"), it.getString("name"), it.optString("street"), it.optString("housenumber"),
                it.optString("type"), Pt(it.getDouble("lat"), it.getDouble("lon")))
        }
    }

    /**
     * Every word of the query must occur (accents ignored) in the place's name, street, district, city or
     * country. Name hits rank before address-only hits; with a point, nearest first.
     */
    private fun search(q: String, limit: Int, near: Pt?): List<Place> {
        val words = Geo.fold(q).split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        val hits = places.filter { p ->
            val hay = Geo.fold(listOf(p.name, p.street, p.houseNumber, district, city, country).joinToString(" "))
            words.all { hay.contains(it) }
        }
        // With a point given, hits are ordered by distance alone, unlike the public Photon, which
        // uses lat/lon only to bias its relevance ranking towards that location.
        val ranked = if (near != null) hits.sortedBy { Geo.dist(near, it.point) }
        else hits.sortedBy { p -> words.count { !Geo.fold(p.name).contains(it) } }
        return ranked.take(limit.coerceAtLeast(0))
    }

    /** Photon /api: a GeoJSON FeatureCollection. */
    fun photon(query: Map<String, String>): Pair<Int, String> {
        val q = query["q"]?.trim().orEmpty()
        if (q.isEmpty()) return 400 to JSONObject().put("message", "missing search term 'q'").toString()
        val limit = query["limit"]?.toIntOrNull() ?: 15
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val near = if (lat != null && lon != null) Pt(lat, lon) else null
        val features = JSONArray()
        for (p in search(q, limit, near)) {
            features.put(JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point")
                    .put("coordinates", JSONArray().put(p.point.lon).put(p.point.lat)))
                .put("properties", JSONObject()
                    .put("osm_type", "N").put("osm_id", p.id).put("osm_key", "amenity").put("osm_value", p.type)
                    .put("type", "house").put("name", p.name).put("street", p.street)
                    .apply { if (p.houseNumber.isNotEmpty()) put("housenumber", p.houseNumber) }
                    .put("district", district).put("city", city).put("country", country)
                    .put("countrycode", countryCode.uppercase())))
        }
        return 200 to JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }

    /** Nominatim /search?format=json: an array of places, lat/lon as strings. */
    fun nominatim(query: Map<String, String>): Pair<Int, String> {
        val format = query["format"] ?: "xml"
        if (format != "json" && format != "jsonv2") {
            return 400 to "<error>This stand-in answers format=json only</error>"
        }
        val q = query["q"]?.trim().orEmpty()
        val codes = query["countrycodes"]?.lowercase()?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        val limit = (query["limit"]?.toIntOrNull() ?: 10).coerceIn(1, 40)
        val out = JSONArray()
        if (q.isNotEmpty() && (codes == null || countryCode in codes)) {
            for (p in search(q, limit, null)) {
                val address = listOf(p.houseNumber, p.street).filter { it.isNotEmpty() }.joinToString(" ")
                out.put(JSONObject()
                    .put("place_id", p.id * 10 + 3).put("licence", "Sample data made for tests")
                    .put("osm_type", "node").put("osm_id", p.id)
                    .put("lat", p.point.lat.toString()).put("lon", p.point.lon.toString())
                    .put("class", "amenity").put("type", p.type).put("place_rank", 30).put("importance", 0.3)
                    .put("addresstype", "amenity").put("name", p.name)
                    .put("display_name", listOf(p.name, address, district, city, country).joinToString(", "))
                    .put("boundingbox", JSONArray().put((p.point.lat - 1e-4).toString()).put((p.point.lat + 1e-4).toString())
                        .put((p.point.lon - 1e-4).toString()).put((p.point.lon + 1e-4).toString())))
            }
        }
        return 200 to out.toString()
    }
}
