// Stand-in for map short links (maps.app.goo.gl, goo.gl, app.goo.gl: 302 to the long link in data/links.json,
// unknown codes 404) and for the Google Maps pages those long links open (www.google.com/maps/…, google.com,
// maps.google.com: a small HTML page naming the page's own canonical URL).
package standin

import org.json.JSONObject

class ShortLinkStandIn(data: JSONObject) {

    private val links: Map<String, String> = data.getJSONObject("links").let { o ->
        o.keys().asSequence().associateWith { o.getString(it) }
    }

    /** (status, Location or null, body) for a short-link host. */
    fun expand(host: String, path: String): Triple<Int, String?, String> {
        val key = host + path.substringBefore('?').trimEnd('/')
        val target = links[key] ?: return Triple(404, null, "<html><body>Dynamic Link Not Found</body></html>")
        return Triple(302, target, "<html><body>Moved: <a href=\"$target\">$target</a></body></html>")
    }

    /** A Google Maps page: 200 with an HTML shell whose canonical link is the page's own URL. */
    fun mapsPage(host: String, target: String): Pair<Int, String> {
        if (!target.startsWith("/maps")) return 404 to "<html><body>Not Found</body></html>"
        val canonical = "https://${if (host == "maps.google.com") host else "www.google.com"}$target"
        val title = Regex("""/maps/place/([^/@?]+)""").find(target)?.groupValues?.get(1)
            ?.let { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) } ?: "Google Maps"
        val safe = canonical.replace("\"", "%22").replace("<", "%3C").replace(">", "%3E")
        return 200 to "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${title.replace("<", "&lt;")} - Google Maps</title>" +
            "<link rel=\"canonical\" href=\"$safe\"></head><body></body></html>"
    }
}
