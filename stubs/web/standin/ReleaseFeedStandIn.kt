// Stand-in for the app's update feed: GitHub's REST releases API (api.github.com/repos/OWNER/REPO/releases[/latest|/tags/T])
// and the release asset downloads (github.com/OWNER/REPO/releases/download/TAG/NAME → 302 → objects.githubusercontent.com),
// over data/releases.json and the placeholder asset files beside it.
package standin

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ReleaseFeedStandIn(private val dataDir: File) {

    private val lock = Any()
    private var repos = load()
    /** When set, the API answers this HTTP status instead (a feed outage). */
    @Volatile var failStatus: Int = 0

    private fun load(): MutableMap<String, MutableList<JSONObject>> {
        val o = JSONObject(File(dataDir, "releases.json").readText()).getJSONObject("repos")
        return o.keys().asSequence().associateWith { k ->
            val a = o.getJSONArray(k); (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
        }.toMutableMap()
    }

    fun reset() = synchronized(lock) { repos = load(); failStatus = 0 }

    /** Publishes a new release [tag] (now) in every repo, with the assets of that repo's latest release. */
    fun publish(tag: String) = synchronized(lock) {
        for ((_, list) in repos) {
            val base = latest(list) ?: list.last()
            list += JSONObject(base.toString()).put("id", list.maxOf { it.getLong("id") } + 1)
                .put("tag_name", tag).put("name", "WatchNav ${tag.removePrefix("v")}")
                .put("published_at", Instant.now().toString()).put("prerelease", false).put("draft", false)
        }
    }

    private fun latest(list: List<JSONObject>) = list.filter { !it.optBoolean("draft") && !it.optBoolean("prerelease") }
        .maxByOrNull { Instant.parse(it.getString("published_at")) }

    /** api.github.com */
    fun api(path: String): Pair<Int, String> = synchronized(lock) {
        if (failStatus != 0) return to(failStatus, JSONObject().put("message", "Server Error"))
        val m = Regex("""/repos/([^/]+/[^/]+)/releases(/latest|/tags/[^/]+)?/?""").matchEntire(path.substringBefore('?'))
            ?: return notFound()
        val repo = m.groupValues[1]
        val list = repos[repo] ?: return notFound()
        val which = m.groupValues[2]
        return when {
            which.isEmpty() -> 200 to JSONArray().apply {
                // All releases come back in one array, and any page or per_page query is dropped.
                // GitHub's API pages the list, 30 per page by default. Drafts are listed here too,
                // though GitHub shows them only to users with push access.
                list.sortedByDescending { Instant.parse(it.getString("published_at")) }.forEach { put(render(repo, it)) }
            }.toString()
            which == "/latest" -> latest(list)?.let { 200 to render(repo, it).toString() } ?: notFound()
            else -> list.firstOrNull { it.getString("tag_name") == which.removePrefix("/tags/") }
                ?.let { 200 to render(repo, it).toString() } ?: notFound()
        }
    }

    /** github.com: a release asset download redirects to the object store, like GitHub does. */
    fun web(path: String): Triple<Int, String?, String> = synchronized(lock) {
        val m = Regex("""/([^/]+/[^/]+)/releases/download/([^/]+)/([^/?]+)""").matchEntire(path.substringBefore('?'))
            ?: return Triple(404, null, "Not Found")
        val asset = assetOf(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: return Triple(404, null, "Not Found")
        val loc = "https://objects.githubusercontent.com/github-production-release-asset-2e65be/${repoId(m.groupValues[1])}/" +
            "${asset.getLong("id")}?response-content-disposition=attachment%3B%20filename%3D${asset.getString("name")}" +
            "&response-content-type=application%2Fvnd.android.package-archive"
        return Triple(302, loc, "<html><body>You are being <a href=\"$loc\">redirected</a>.</body></html>")
    }

    /** objects.githubusercontent.com: the asset's bytes. */
    fun objects(path: String): Pair<Int, ByteArray?> = synchronized(lock) {
        val id = Regex("""/github-production-release-asset-2e65be/\d+/(\d+)""").matchEntire(path.substringBefore('?'))
            ?.groupValues?.get(1)?.toLong() ?: return 404 to null
        val asset = repos.values.flatten().flatMap { r -> r.getJSONArray("assets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .firstOrNull { it.getLong("id") == id } ?: return 404 to null
        return 200 to File(dataDir, asset.getString("file")).readBytes()
    }

    private fun assetOf(repo: String, tag: String, name: String): JSONObject? {
        val rel = repos[repo]?.firstOrNull { it.getString("tag_name") == tag } ?: return null
        val a = rel.getJSONArray("assets")
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("name") == name }
    }

    private fun render(repo: String, r: JSONObject): JSONObject {
        val tag = r.getString("tag_name")
        val assets = JSONArray()
        val a = r.getJSONArray("assets")
        for (i in 0 until a.length()) {
            val asset = a.getJSONObject(i)
            val name = asset.getString("name")
            assets.put(JSONObject().put("id", asset.getLong("id")).put("name", name)
                .put("url", "https://api.github.com/repos/$repo/releases/assets/${asset.getLong("id")}")
                .put("content_type", "application/vnd.android.package-archive").put("state", "uploaded")
                .put("size", File(dataDir, asset.getString("file")).length())
                .put("browser_download_url", "https://github.com/$repo/releases/download/$tag/$name"))
        }
        return JSONObject().put("id", r.getLong("id")).put("tag_name", tag).put("name", r.optString("name"))
            .put("url", "https://api.github.com/repos/$repo/releases/${r.getLong("id")}")
            .put("html_url", "https://github.com/$repo/releases/tag/$tag")
            .put("draft", r.optBoolean("draft")).put("prerelease", r.optBoolean("prerelease"))
            .put("created_at", r.getString("published_at")).put("published_at", r.getString("published_at"))
            .put("body", r.optString("body")).put("assets", assets)
    }

    /**
     * A number derived from the repo name's hash, always between 100000000 and 999999999. It is
     * not GitHub's repository id.
     */
    private fun repoId(repo: String) = (repo.hashCode().toLong() and 0x7fffffff) % 900_000_000 + 100_000_000
    private fun notFound() = to(404, JSONObject().put("message", "Not Found")
        .put("documentation_url", "https://docs.github.com/rest/releases/releases"))
    private fun to(status: Int, o: JSONObject) = status to o.toString()
}
