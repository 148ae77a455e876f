// Stand-in for Google Analytics Measurement Protocol collect (www.google-analytics.com/mp/collect and
// /debug/mp/collect): accepts the POST, keeps each hit it received (queryable by tests), validates on /debug.
package standin

import org.json.JSONArray
import org.json.JSONObject

class AnalyticsStandIn {
    private val hits = JSONArray()

    /** (status, body); /mp/collect answers 204 like the real endpoint, /debug/mp/collect lists problems. */
    fun collect(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        if (method != "POST") return 405 to ""
        val parsed = runCatching { JSONObject(body) }.getOrNull()
        val problems = JSONArray()
        // Only measurement_id is checked here; the real endpoint also requires an api_secret query
        // parameter, which this code never reads.
        if (query["measurement_id"].isNullOrBlank()) problems.put(problem("measurement_id", "missing measurement_id"))
        if (parsed == null) problems.put(problem("", "body is not JSON"))
        else {
            if (parsed.optString("client_id").isBlank()) problems.put(problem("client_id", "missing client_id"))
            val events = parsed.optJSONArray("events")
            if (events == null || events.length() == 0) problems.put(problem("events", "no events"))
            else for (i in 0 until events.length()) {
                val name = events.optJSONObject(i)?.optString("name").orEmpty()
                if (!Regex("^[A-Za-z][A-Za-z0-9_]{0,39}$").matches(name)) problems.put(problem("events.name", "bad event name '$name'"))
            }
        }
        if (path.startsWith("/debug/")) return 200 to JSONObject().put("validationMessages", problems).toString()
        synchronized(hits) {
            hits.put(JSONObject().put("measurement_id", query["measurement_id"] ?: "")
                .put("body", parsed ?: body).put("valid", problems.length() == 0))
        }
        return 204 to ""
    }

    fun received(): String = synchronized(hits) { hits.toString() }
    fun clear() = synchronized(hits) { while (hits.length() > 0) hits.remove(0) }

    private fun problem(field: String, text: String) =
        JSONObject().put("fieldPath", field).put("description", text).put("validationCode", "VALUE_INVALID")
}
