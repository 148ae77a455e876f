// Stand-in for the Overpass API (overpass-api.de and lz4.overpass-api.de /api/interpreter): evaluates
// Overpass QL queries of the form [out:json]…;( node|way[filters](around:r,lat,lon,…) ; … ); out body geom;
// against data/osm.json.
package standin

import org.json.JSONArray
import org.json.JSONObject

class OverpassStandIn(private val osm: JSONObject) {

    private class Filter(val key: String, val op: String?, val value: String?, val negated: Boolean) {
        private val regex = if (op == "~" || op == "!~") Regex(value!!) else null
        fun matches(tags: JSONObject): Boolean {
            val has = tags.has(key)
            val v = tags.optString(key)
            return when (op) {
                null -> has != negated
                "=" -> has && v == value
                "!=" -> !has || v != value
                "~" -> has && regex!!.containsMatchIn(v)
                "!~" -> !has || !regex!!.containsMatchIn(v)
                else -> false
            }
        }
    }

    private class Statement(val type: String, val filters: List<Filter>, val around: Pair<Double, List<Pt>>?, val bbox: DoubleArray?)

    class QueryError(message: String) : Exception(message)

    private val elements: List<JSONObject> = osm.getJSONArray("elements").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Runs one query; returns (status, body). */
    fun interpret(query: String): Pair<Int, String> = try {
        200 to run(query).toString()
    } catch (e: QueryError) {
        400 to "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm><remark>Error: ${e.message}</remark></osm>"
    }

    private fun run(query: String): JSONObject {
        var rest = query.trim()
        // settings: [out:json][timeout:20];
        val settings = Regex("""^((?:\[[^\]]*\]\s*)+);""").find(rest)
        if (settings != null) {
            val out = Regex("""\[out:(\w+)\]""").find(settings.value)?.groupValues?.get(1)
            // Unlike Overpass, which also writes XML and CSV, any [out:…] setting other than json
            // is refused here.
            if (out != null && out != "json") throw QueryError("this stand-in writes [out:json] only")
            rest = rest.substring(settings.range.last + 1).trim()
        } else throw QueryError("this stand-in needs [out:json]")

        val statements = ArrayList<Statement>()
        if (rest.startsWith("(")) {
            val close = closingParen(rest, 0)
            splitStatements(rest.substring(1, close)).forEach { statements += parseStatement(it) }
            rest = rest.substring(close + 1).trim().removePrefix(";").trim()
        } else {
            // Only one statement or one parenthesised union is read before the out statement.
            // Statement sequences, named sets and recursion, which Overpass accepts, are not
            // parsed.
            val semi = rest.indexOf(';').takeIf { it > 0 } ?: throw QueryError("missing ';'")
            statements += parseStatement(rest.substring(0, semi))
            rest = rest.substring(semi + 1).trim()
        }
        val outStmt = Regex("""^out((?:\s+\w+)*)\s*;\s*$""").find(rest) ?: throw QueryError("expected 'out …;' at the end, got '$rest'")
        // Flags such as center are accepted but ignored, so no "center" object is written the way
        // Overpass writes it. Only skel, ids and geom change the output.
        val flags = outStmt.groupValues[1].trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()
        val withTags = "skel" !in flags && "ids" !in flags
        val withGeom = "geom" in flags

        // union of all statements, each element once, ordered by type then id (Overpass's default "asc")
        val found = LinkedHashMap<String, JSONObject>()
        for (st in statements) for (el in elements) {
            if (matches(st, el)) found["${el.optString("type")}:${el.optLong("id")}"] = el
        }
        val out = JSONArray()
        found.values.sortedWith(compareBy<JSONObject>({ if (it.optString("type") == "node") 0 else 1 }, { it.optLong("id") }))
            .forEach { out.put(render(it, withTags, withGeom)) }
        return JSONObject().put("version", 0.6).put("generator", "Overpass API stand-in (stubs/web)")
            .put("osm3s", osm.optJSONObject("osm3s") ?: JSONObject()).put("elements", out)
    }

    private fun matches(st: Statement, el: JSONObject): Boolean {
        val type = el.optString("type")
        if (st.type != "nwr" && st.type != type) return false
        val tags = el.optJSONObject("tags") ?: JSONObject()
        if (!st.filters.all { it.matches(tags) }) return false
        val shape = shapeOf(el)
        st.around?.let { (r, line) ->
            val d = if (shape.size == 1) Geo.distToPolyline(shape[0], line) else Geo.polylineDistance(shape, line)
            if (d > r) return false
        }
        st.bbox?.let { (s, w, n, e) -> if (shape.none { it.lat in s..n && it.lon in w..e }) return false }
        return true
    }

    private fun shapeOf(el: JSONObject): List<Pt> = if (el.optString("type") == "node") {
        listOf(Pt(el.getDouble("lat"), el.getDouble("lon")))
    } else {
        val g = el.optJSONArray("geometry") ?: JSONArray()
        (0 until g.length()).map { Pt(g.getJSONObject(it).getDouble("lat"), g.getJSONObject(it).getDouble("lon")) }
    }

    private fun render(el: JSONObject, withTags: Boolean, withGeom: Boolean): JSONObject {
        val o = JSONObject().put("type", el.getString("type")).put("id", el.getLong("id"))
        if (el.optString("type") == "node") {
            o.put("lat", el.getDouble("lat")).put("lon", el.getDouble("lon"))
        } else {
            val shape = shapeOf(el)
            if (withGeom && shape.isNotEmpty()) {
                o.put("bounds", JSONObject().put("minlat", shape.minOf { it.lat }).put("minlon", shape.minOf { it.lon })
                    .put("maxlat", shape.maxOf { it.lat }).put("maxlon", shape.maxOf { it.lon }))
            }
            el.optJSONArray("nodes")?.let { o.put("nodes", it) }
            if (withGeom) {
                o.put("geometry", JSONArray().apply { shape.forEach { put(JSONObject().put("lat", it.lat).put("lon", it.lon)) } })
            }
        }
        if (withTags) el.optJSONObject("tags")?.let { o.put("tags", it) }
        return o
    }

    // ---- parsing ----

    private fun closingParen(s: String, open: Int): Int {
        var depth = 0
        var quoted = false
        for (i in open until s.length) {
            val c = s[i]
            if (c == '"' && (i == 0 || s[i - 1] != '\\')) quoted = !quoted
            if (quoted) continue
            if (c == '(') depth++
            if (c == ')') { depth--; if (depth == 0) return i }
        }
        throw QueryError("unbalanced parentheses")
    }

    private fun splitStatements(block: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quoted = false
        for (c in block) {
            if (c == '"') quoted = !quoted
            if (c == ';' && !quoted) { if (cur.isNotBlank()) out += cur.toString().trim(); cur.clear() } else cur.append(c)
        }
        if (cur.isNotBlank()) throw QueryError("statement without ';': '${cur.trim()}'")
        return out
    }

    private fun parseStatement(text: String): Statement {
        // The relation and area statements of Overpass are not known here.
        val m = Regex("""^(node|way|nwr)\s*(.*)$""", RegexOption.DOT_MATCHES_ALL).find(text.trim())
            ?: throw QueryError("unknown statement '$text' (this stand-in knows node, way, nwr)")
        var rest = m.groupValues[2].trim()
        val filters = ArrayList<Filter>()
        var around: Pair<Double, List<Pt>>? = null
        var bbox: DoubleArray? = null
        while (rest.isNotEmpty()) {
            when (rest[0]) {
                '[' -> {
                    val end = closingBracket(rest)
                    filters += parseFilter(rest.substring(1, end).trim())
                    rest = rest.substring(end + 1).trim()
                }
                '(' -> {
                    val end = closingParen(rest, 0)
                    val inner = rest.substring(1, end).trim()
                    if (inner.startsWith("around:")) {
                        val nums = inner.removePrefix("around:").split(',').map {
                            it.trim().toDoubleOrNull() ?: throw QueryError("bad number in '$inner'")
                        }
                        if (nums.size < 3 || nums.size % 2 == 0) throw QueryError("around needs radius and lat,lon pairs")
                        around = nums[0] to nums.drop(1).chunked(2).map { Pt(it[0], it[1]) }
                    } else {
                        val nums = inner.split(',').map { it.trim().toDoubleOrNull() ?: throw QueryError("unknown filter '($inner)'") }
                        if (nums.size != 4) throw QueryError("a bounding box needs south,west,north,east")
                        bbox = nums.toDoubleArray()
                    }
                    rest = rest.substring(end + 1).trim()
                }
                else -> throw QueryError("unexpected '$rest'")
            }
        }
        return Statement(m.groupValues[1], filters, around, bbox)
    }

    private fun closingBracket(s: String): Int {
        var quoted = false
        for (i in s.indices) {
            if (s[i] == '"') quoted = !quoted
            if (!quoted && s[i] == ']') return i
        }
        throw QueryError("unclosed '['")
    }

    private fun parseFilter(f: String): Filter {
        // Keys and values must both be double-quoted. Overpass also accepts unquoted ones such as
        // [amenity=cafe] and the case-insensitive ",i" suffix, and both are rejected here.
        val m = Regex("""^(!)?\s*"([^"]+)"\s*(?:(!=|!~|=|~)\s*"((?:[^"\\]|\\.)*)")?$""").find(f)
            ?: throw QueryError("unknown tag filter '[$f]'")
        val op = m.groupValues[3].ifEmpty { null }
        return Filter(m.groupValues[2], op, if (op == null) null else m.groupValues[4], m.groupValues[1] == "!")
    }
}
