// Stand-in for every web service the phone app calls by its real https URL (OSRM routing, Photon and Nominatim
// search, Overpass, map tiles and styles, map short links and Google Maps pages, analytics collect, the GitHub
// update feed). One local server per JVM, reached as the JVM-wide HTTPS proxy (CONNECT tunnel, own CA in a trust
// store); it answers each host from the data files in stubs/web/data. Tests and launchers call WebStandIn.start().
package standin

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.function.BiFunction
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facade used by tests and launchers. The server is started once per JVM; its handle is kept in the system
 * properties as a JDK [BiFunction] (command, argument) → answer, so every Robolectric sandbox (each with its own
 * copy of these classes) talks to the same server and sees the same recorded state.
 */
object WebStandIn {
    private const val HANDLE = "standin.web.handle"

    val HOSTS = listOf(
        "routing.openstreetmap.de", "router.project-osrm.org", "photon.komoot.io", "nominatim.openstreetmap.org",
        "overpass-api.de", "lz4.overpass-api.de", "tile.openstreetmap.org", "*.tile.openstreetmap.org",
        "server.arcgisonline.com", "services.arcgisonline.com", "tiles.openfreemap.org",
        "maps.app.goo.gl", "goo.gl", "app.goo.gl", "www.google.com", "google.com", "maps.google.com",
        "www.google-analytics.com", "region1.google-analytics.com",
        "api.github.com", "github.com", "objects.githubusercontent.com", "localhost",
    )

    /** Starts the stand-in if this JVM has none, and (re)points the JVM's proxy and trust settings at it. */
    fun start() {
        synchronized(System.getProperties()) {
            if (System.getProperties()[HANDLE] == null) {
                System.getProperties()[HANDLE] = Server(dataDir()).handle
            }
        }
        // proxy + trust store + emulator bridge host, re-applied on every call
        JSONObject(control("props")).let { p -> p.keys().forEach { System.setProperty(it, p.getString(it)) } }
        if (System.getProperty("watchnav.emulatorHost").isNullOrBlank()) System.setProperty("watchnav.emulatorHost", "127.0.0.1")
    }

    /** Analytics hits received so far, oldest first: {"measurement_id", "body": the posted JSON, "valid"}. */
    fun analyticsHits(): JSONArray = JSONArray(control("analytics"))

    /** Publishes a release with [tag] as the newest in the update feed. */
    fun publishRelease(tag: String) { control("publish", tag) }

    /** Makes the update feed answer [status] (0 = normal again). */
    fun failUpdateFeed(status: Int) { control("feedStatus", status.toString()) }

    /** Makes [host] accept requests and never answer (null = answer again). */
    fun silence(host: String?) { control("silence", host) }

    /** Every request seen, as "METHOD host path", oldest first. */
    fun requests(): List<String> = control("requests").lines().filter { it.isNotBlank() }

    /** Back to the data files: no hits, no extra releases, feed up, every host answering, request log empty. */
    fun reset() { control("reset") }

    @Suppress("UNCHECKED_CAST")
    private fun control(cmd: String, arg: String? = null): String {
        val h = System.getProperties()[HANDLE] as? BiFunction<String, String?, String?>
            ?: error("WebStandIn.start() was not called")
        return h.apply(cmd, arg) ?: ""
    }

    private fun dataDir(): File {
        System.getProperty("standin.data")?.let { return File(it) }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            val d = File(dir, "stubs/web/data")
            if (d.isDirectory) return d
            dir = dir.parentFile
        }
        error("stubs/web/data not found from ${File("").absolutePath}")
    }
}

private class Server(private val data: File) {
    private val osrm = OsrmStandIn(json("osm.json"))
    private val overpass = OverpassStandIn(json("osm.json"))
    private val places = PlaceSearchStandIn(json("places.json"))
    private val links = ShortLinkStandIn(json("links.json"))
    private val tiles = TileStandIn(data)
    private val analytics = AnalyticsStandIn()
    private val feed = ReleaseFeedStandIn(data)
    private val log = ArrayList<String>()
    private val props = JSONObject()
    @Volatile private var silent: String? = null

    val handle = BiFunction<String, String?, String?> { cmd, arg ->
        when (cmd) {
            "props" -> props.toString()
            "analytics" -> analytics.received()
            "publish" -> { feed.publish(arg!!); null }
            "feedStatus" -> { feed.failStatus = arg!!.toInt(); null }
            "requests" -> synchronized(log) { log.joinToString("\n") }
            "silence" -> { silent = arg; null }
            "reset" -> { analytics.clear(); feed.reset(); silent = null; synchronized(log) { log.clear() }; null }
            else -> error("unknown stand-in command $cmd")
        }
    }

    private fun json(name: String) = JSONObject(File(data, name).readText())

    init {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("WatchNav web stand-in CA").rsa2048().build()
        val leaf = HeldCertificate.Builder().signedBy(ca).commonName("web stand-in")
            .apply { (WebStandIn.HOSTS + "127.0.0.1").forEach { addSubjectAlternativeName(it) } }.rsa2048().build()
        val tls = HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build()
        val tunnel = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // CONNECT is answered through peek(): it must upgrade to TLS at the end of the CONNECT reply
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.method == "CONNECT") return MockResponse()
                    val host = request.getHeader("Host") ?: request.getHeader(":authority") ?: ""
                    return answer(host.substringBefore(':'), request)
                }
            }
            useHttps(tls.sslSocketFactory(), tunnelProxy = true)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val plain = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    answer((request.getHeader("Host") ?: "").substringBefore(':'), request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        ks.setCertificateEntry("web-stand-in-ca", ca.certificate)
        val trust = File.createTempFile("web-stand-in-trust", ".p12").apply { deleteOnExit() }
        trust.outputStream().use { ks.store(it, "changeit".toCharArray()) }
        props.put("javax.net.ssl.trustStore", trust.absolutePath).put("javax.net.ssl.trustStorePassword", "changeit")
            .put("javax.net.ssl.trustStoreType", "PKCS12")
            .put("https.proxyHost", "127.0.0.1").put("https.proxyPort", tunnel.port.toString())
            .put("http.proxyHost", "127.0.0.1").put("http.proxyPort", plain.port.toString())
            .put("http.nonProxyHosts", "localhost|127.*|[::1]")
    }

    private fun answer(hostIn: String, request: RecordedRequest): MockResponse {
        var host = hostIn
        var target = request.path ?: "/"
        if (target.startsWith("http://") || target.startsWith("https://")) { // absolute-URI via the plain proxy
            val rest = target.substringAfter("://")
            host = rest.substringBefore('/').substringBefore(':')
            target = "/" + rest.substringAfter('/', "")
        }
        val path = target.substringBefore('?')
        val query = form(target.substringAfter('?', ""))
        val method = request.method ?: "GET"
        synchronized(log) { log += "$method $host $target" }
        if (host == silent) return MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        return try {
            route(host, method, path, target, query, request)
        } catch (e: Exception) {
            text(500, "stand-in failure: $e")
        }
    }

    private fun route(host: String, method: String, path: String, target: String, query: Map<String, String>, request: RecordedRequest): MockResponse {
        when (host) {
            "routing.openstreetmap.de", "router.project-osrm.org" -> {
                val prefix = if (host == "routing.openstreetmap.de") "/routed-car/route/v1/driving/" else "/route/v1/driving/"
                if (!path.startsWith(prefix)) return jsonResp(400, JSONObject().put("code", "InvalidUrl").put("message", "URL string malformed").toString())
                val (status, body) = osrm.route(URLDecoder.decode(path.removePrefix(prefix), "UTF-8"), query)
                return jsonResp(status, body.toString())
            }
            "photon.komoot.io" ->
                return if (path == "/api" || path == "/api/") places.photon(query).let { jsonResp(it.first, it.second) } else text(404, "Not Found")
            "nominatim.openstreetmap.org" ->
                return if (path == "/search" || path == "/search.php") places.nominatim(query).let { jsonResp(it.first, it.second) } else text(404, "Not Found")
            "overpass-api.de", "lz4.overpass-api.de" -> {
                if (path != "/api/interpreter") return text(404, "Not Found")
                val q = (if (method == "POST") form(request.body.readUtf8())["data"] else query["data"])
                    ?: return text(400, "Error: no data= parameter")
                val (status, body) = overpass.interpret(q)
                return if (status == 200) jsonResp(200, body) else MockResponse().setResponseCode(status)
                    .setHeader("Content-Type", "application/osm3s+xml").setBody(body)
            }
            "maps.app.goo.gl", "goo.gl", "app.goo.gl" -> {
                val (status, location, body) = links.expand(host, path)
                return MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=utf-8")
                    .apply { if (location != null) setHeader("Location", location) }.setBody(body)
            }
            "www.google.com", "google.com", "maps.google.com" ->
                return links.mapsPage(host, target).let { (s, b) -> MockResponse().setResponseCode(s).setHeader("Content-Type", "text/html; charset=utf-8").setBody(b) }
            "www.google-analytics.com", "region1.google-analytics.com" -> {
                if (path != "/mp/collect" && path != "/debug/mp/collect") return text(404, "Not Found")
                val (status, body) = analytics.collect(method, path, query, request.body.readUtf8())
                return if (status == 204) MockResponse().setResponseCode(204) else jsonResp(status, body)
            }
            "api.github.com" -> return feed.api(path).let { jsonResp(it.first, it.second) }
            "github.com" -> {
                val (status, location, body) = feed.web(path)
                return MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=utf-8")
                    .apply { if (location != null) setHeader("Location", location) }.setBody(body)
            }
            "objects.githubusercontent.com" -> {
                val (status, bytes) = feed.objects(path)
                return if (bytes == null) text(status, "Not Found") else MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", "application/octet-stream")
                    .setHeader("Content-Disposition", query["response-content-disposition"] ?: "attachment")
                    .setBody(Buffer().write(bytes))
            }
        }
        if (host == "tile.openstreetmap.org" || host.endsWith(".tile.openstreetmap.org") || host.endsWith("arcgisonline.com") ||
            host == "tiles.openfreemap.org") {
            val (status, bytes, type) = tiles.answer(host, path) ?: return text(404, "Not Found")
            return MockResponse().setResponseCode(status).setHeader("Content-Type", type)
                .setHeader("Cache-Control", "max-age=86400").setBody(Buffer().write(bytes))
        }
        return text(502, "web stand-in: no such host here: $host")
    }

    private fun form(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate { kv ->
        URLDecoder.decode(kv.substringBefore('='), "UTF-8") to URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
    }

    private fun jsonResp(status: Int, body: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun text(status: Int, body: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)
}
