/*
 * Turns text or a URI shared into the app into a route request with an optional origin point and
 * name plus a destination point and name, or null when nothing resolves.
 * resolveShareToRouteRequest tries its sources in a fixed order, and the first one that succeeds
 * wins: a bare coordinate pair, a geo: URI, a Google Maps link, origin and destination wording in
 * the text, then the leftover text as a search query. A link is first expanded one redirect hop at
 * a time by expandGoogleMapsShortUrl. parseExpandedGoogleMapsUrl then reads coordinates or place
 * names from the expanded URL. Place lookups go through the Android Geocoder, Photon or Nominatim
 * helpers, and all of their network calls block.
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object GoogleMapsShareResolver {

    /**
     * Redirects are off so that expandGoogleMapsShortUrl can read each Location header itself and
     * check every intermediate URL for embedded link= or continue= targets. Each hop is bounded by
     * 12-second connect and read timeouts.
     */
    private val fastHopClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Follows redirects, because the Photon and Nominatim calls only need the final JSON body.
     */
    private val apiClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Matches the !3d<lat>!4d<lon> pair in a Maps data blob, with group 1 as latitude and group 2
     * as longitude. Both numbers need a decimal point, so integer values never match.
     */
    private val placePinRegex = Regex("""!3d(-?\d+\.\d+)!4d(-?\d+\.\d+)""")
    /**
     * The group order is the reverse of placePinRegex: group 1 is longitude and group 2 is
     * latitude, as read in parseExpandedGoogleMapsUrl.
     */
    private val dirWaypointsRegex = Regex("""!1d(-?\d+\.\d+)!2d(-?\d+\.\d+)""")
    /**
     * Anchored, so the whole string must be a single lat,lon pair. Latitude allows 1–2 integer
     * digits and longitude 2–3, so "10.77, 106.70" matches but "10.77,6.5" does not.
     */
    internal val rawCoordPairRegex = Regex("""^\s*(-?\d{1,2}\.\d+)\s*,\s*(-?\d{2,3}\.\d+)\s*$""")
    /**
     * Destination coordinates given as a query parameter, for example "?daddr=10.7,106.6". The q,
     * query and ll parameters are treated as destinations too.
     */
    private val daddrCoordRegex = Regex("""[?&](?:daddr|destination|q|query|ll)=(-?\d+\.\d+),\s*(-?\d+\.\d+)""")
    private val saddrCoordRegex = Regex("""[?&](?:saddr|origin)=(-?\d+\.\d+),\s*(-?\d+\.\d+)""")
    private val atCoordRegex = Regex("""@(-?\d+\.\d+),(-?\d+\.\d+)""")
    /**
     * Group 3 holds the optional ?q= label. When the label is absent, groupValues still gives an
     * empty string rather than null.
     */
    private val geoUriRegex = Regex("""geo:(-?\d+\.\d+),(-?\d+\.\d+)(?:\?q=(.+))?""")
    private val urlExtractRegex = Regex("""https?://[^\s"<>]+""")
    /**
     * Only matches percent-encoded http(s) values, which decodeUrl turns back into a plain URL.
     */
    private val embeddedLinkParamRegex = Regex("""[?&]link=(https?%3A%2F%2F[^&"'\s]+)""")

    suspend fun resolveShareToRouteRequest(
        context: Context,
        sharedText: String?,
        dataUri: Uri?
    ): ResolvedRouteRequest? = withContext(Dispatchers.IO) {
        // Shared text takes precedence over the data URI. When both are null the result is null.
        val block = sharedText ?: dataUri?.toString() ?: return@withContext null
        
        val trimmedBlock = block.trim()
        // A bare coordinate pair short-circuits every other strategy. If parseCoordSegment rejects
        // the pair (out of range or 0,0), the code falls through to the later checks.
        if (rawCoordPairRegex.matches(trimmedBlock)) {
            val pt = parseCoordSegment(trimmedBlock)
            if (pt != null) {
                val name = reverseGeocodeName(context, pt)
                return@withContext ResolvedRouteRequest(null, null, pt, name)
            }
        }

        // The whole block with every http(s) URL removed, or null if nothing is left. It serves as
        // a name hint and as the last-resort search query.
        val fallbackName = cleanNonUrlText(block)
        val (originHint, destHint) = parseOriginAndDestFromShareText(block)

        val geoMatch = geoUriRegex.find(block)
        if (geoMatch != null) {
            val pt = GeoPoint(
                geoMatch.groupValues[1].toDouble(),
                geoMatch.groupValues[2].toDouble()
            )
            // An absent ?q= group yields an empty string, which takeIf filters out, so the name
            // chain moves on. For "geo:10.5,106.7?q=Cafe+X" the name is "Cafe X".
            val extractedQ = geoMatch.groupValues.getOrNull(3)?.let { decodeUrl(it.replace('+', ' ')) }
            val name = extractedQ?.takeIf { it.isNotBlank() } ?: destHint ?: fallbackName ?: reverseGeocodeName(context, pt)
            return@withContext ResolvedRouteRequest(null, null, pt, name)
        }

        // Regex mạnh mẽ cho rút gọn từ mọi ứng dụng
        val shortUrlRegex = Regex("""https?://(app\.goo\.gl/[^\s]+|goo\.gl/[^\s]+|(?:www\.)?google\.com/maps/(place|dir|search)/[^\s]+|maps\.app\.goo\.gl/[^\s]+)""", RegexOption.IGNORE_CASE)
        // A Maps-looking link is preferred over any other link in the text. Failing that, the
        // first http(s) URL found is used.
        val detectedUrl = shortUrlRegex.find(block)?.value
            ?: urlExtractRegex.find(block)?.value

        if (detectedUrl != null) {
            // If expansion or parsing yields null, resolution continues with the text hints below.
            val expanded = expandGoogleMapsShortUrl(detectedUrl)
            val parsed = parseExpandedGoogleMapsUrl(context, expanded, originHint, destHint ?: fallbackName)
            if (parsed != null) return@withContext parsed
        }

        // A route is returned only when the destination geocodes. The origin point is attached
        // only if its hint also geocodes, and otherwise stays null.
        if (!originHint.isNullOrBlank() || !destHint.isNullOrBlank()) {
            // Resolve from text-based hints if no URL was found or URL resolution failed
            val destPt = if (destHint != null) searchPlaces(context, destHint, limit = 1).firstOrNull()?.point else null
            val originPt = if (!originHint.isNullOrBlank()) searchPlaces(context, originHint, limit = 1).firstOrNull()?.point else null
            if (destPt != null) {
                return@withContext ResolvedRouteRequest(originPt, originHint?.takeIf { it.isNotBlank() }, destPt, destHint ?: fallbackName.orEmpty())
            }
        }

        // Last resort: the text with links removed is searched as a single place, and the text
        // itself becomes the name.
        if (!fallbackName.isNullOrBlank()) {
            val results = searchPlaces(context, fallbackName, limit = 1)
            if (results.isNotEmpty()) {
                return@withContext ResolvedRouteRequest(null, null, results[0].point, fallbackName)
            }
        }

        null
    }

    /** Callers reach the fuller multi-source search in GoogleMapsShareResolverSearchPlaces.kt. */
    suspend fun searchPlaces(
        context: Context,
        query: String,
        nearPoint: GeoPoint? = null,
        limit: Int = 5
    ): List<ResolvedPlace> = withContext(Dispatchers.IO) { searchPlaces(query, context, limit, nearPoint) }

    /**
     * Geocodes with locale vi-VN and appends ", Việt Nam" unless the query already names the
     * country. API 33 and above uses the listener form, wrapped in a suspending call with a 2500
     * ms cap; a timeout or onError becomes an empty list. Older versions use the blocking call.
     * Any exception also returns an empty list.
     */
    internal suspend fun geocodeWithAndroidNative(context: Context, query: String, maxResults: Int): List<ResolvedPlace> {
        if (!Geocoder.isPresent()) return emptyList()
        return try {
            val locale = Locale("vi", "VN")
            val geocoder = Geocoder(context, locale)
            
            // THÊM TÊN QUỐC GIA ĐỂ TÌM ĐÚNG ĐỊA ĐIỂM
            val searchQuery = if (query.contains("Việt Nam", true) || query.contains("Vietnam", true)) query else "$query, Việt Nam"
            
            val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                withTimeoutOrNull(2500) { 
                    suspendCancellableCoroutine<List<Address>?> { cont ->
                        geocoder.getFromLocationName(searchQuery, maxResults, object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) {
                                cont.resume(addresses)
                            }

                            override fun onError(errorMessage: String?) {
                                cont.resume(null)
                            }
                        })
                    }
                } ?: emptyList()
            } else {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(searchQuery, maxResults) ?: emptyList()
            }
            
            // Addresses without both latitude and longitude are dropped.
            addresses.mapNotNull { addr ->
                if (addr.hasLatitude() && addr.hasLongitude()) {
                    val pt = GeoPoint(addr.latitude, addr.longitude)
                    // The country suffix is stripped from the address line so it does not appear
                    // in the subtitle.
                    val fullLine = addr.getAddressLine(0)?.replace(", Việt Nam", "")?.replace(", Vietnam", "")?.trim() ?: ""
                    
                    val feature = addr.featureName?.trim() ?: ""
                    val thoroughfare = addr.thoroughfare?.trim() ?: ""

                    // Nếu "feature" khác đường (thoroughfare) và có chứa chữ cái, đó chính là POI
                    val title = if (feature.isNotBlank() && feature != thoroughfare && feature.any { it.isLetter() }) {
                        feature
                    } else if (fullLine.contains(",")) {
                        fullLine.substringBefore(",").trim()
                    } else {
                        fullLine.ifBlank { query }
                    }
                    
                    // When the title is not a prefix of the address line, removePrefix changes
                    // nothing and the whole line becomes the subtitle. A blank remainder falls
                    // back to the sub-admin and admin area names.
                    var sub = fullLine.removePrefix(title).trim(' ', ',')
                    if (sub.isBlank()) {
                        sub = listOfNotNull(addr.subAdminArea, addr.adminArea).joinToString(", ")
                    }
                    ResolvedPlace(title, sub, pt)
                } else null
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Always a label: the geocoder's street and area, else its address line, else the coordinates. */
    suspend fun reverseGeocodeName(context: Context, point: GeoPoint): String =
        withContext(Dispatchers.IO) { com.ixronor.watchnav.mobile.net.reverseGeocodeName(context, point) }

    /**
     * Runs at most 8 rounds, each of which unwraps link= and continue= parameters, stops if the
     * URL already looks final, or fetches one hop. Network failures never throw out of this
     * method; it returns the furthest URL reached. It blocks, including through Thread.sleep, and
     * runs under the IO dispatcher of its caller.
     */
    private fun expandGoogleMapsShortUrl(startUrl: String): String {
        var currentUrl = startUrl
        val desktopUa = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

        for (i in 0 until 8) {
            // Thử giải mã tham số link= hoặc continue= có sẵn
            val linkParam = embeddedLinkParamRegex.find(currentUrl)?.groupValues?.get(1)
            if (linkParam != null) {
                currentUrl = decodeUrl(linkParam)
            }
            val continueParam = Regex("""[?&]continue=(https?%3A%2F%2F[^&"'\s]+)""").find(currentUrl)?.groupValues?.get(1)
            if (continueParam != null) {
                currentUrl = decodeUrl(continueParam)
            }

            // A URL counts as final when it has a dir or place path, or daddr-style coordinates,
            // and also has a pin, a waypoint pair or a dir path. A /maps/place/ URL without !3d is
            // therefore fetched further, while any /maps/dir/ URL stops here.
            val alreadyFinal = (currentUrl.contains("/maps/dir/") || currentUrl.contains("/maps/place/") || daddrCoordRegex.containsMatchIn(currentUrl)) &&
                    (placePinRegex.containsMatchIn(currentUrl) || dirWaypointsRegex.containsMatchIn(currentUrl) || currentUrl.contains("/maps/dir/"))
            if (alreadyFinal) return currentUrl

            // Request lỗi thì thử lại một lần sau 350 ms
            var retried = false
            // The first exception sleeps 350 ms and retries the same URL. A second exception
            // returns the current URL as it stands.
            while (true) {
                try {
                    val req = Request.Builder()
                        .url(currentUrl)
                        .header("User-Agent", desktopUa)
                        .header("Accept-Language", "vi-VN,vi;q=0.9,en;q=0.8")
                        .build()
                    fastHopClient.newCall(req).execute().use { resp ->
                        val loc = resp.header("Location")
                        if (loc != null && loc.isNotBlank()) {
                            // A relative Location value is resolved against the URL of the request
                            // that produced it.
                            currentUrl = if (loc.startsWith("http")) loc else resp.request.url.resolve(loc).toString()
                        } else {
                            // Reads at most 24 KiB of the body. It reads from a clone of the
                            // buffer, so the buffered bytes are not consumed, and a shorter body
                            // is read only up to its buffered size.
                            val body = resp.body?.let { b ->
                                val src = b.source()
                                src.request(24L * 1024)
                                src.buffer.clone().readUtf8(minOf(24L * 1024, src.buffer.size))
                            } ?: ""

                            // 1. Tìm tham số link= trong body HTML
                            val bodyLink = embeddedLinkParamRegex.find(body)?.groupValues?.get(1)
                            // A link= found in the body continues the loop with the decoded
                            // target. Otherwise a response without a redirect ends expansion: the
                            // first direct Maps URL in the body is returned, or the current URL if
                            // there is none.
                            if (bodyLink != null) {
                                currentUrl = decodeUrl(bodyLink)
                            } else {
                                // 2. Tìm chuỗi URL bắt đầu bằng google.com/maps trực tiếp trong body
                                val directMapsUrl = Regex("""https://(?:www\.google\.com/maps|maps\.google\.com)/[^\s"'<>\\]+""").find(body)?.value
                                // Nếu tìm thấy URL final rồi thì dừng hẳn luôn
                                return directMapsUrl ?: currentUrl
                            }
                        }
                    }
                    // Leaves the retry loop after a successful hop so the next of the 8 rounds can
                    // start.
                    break
                } catch (_: Exception) {
                    if (retried) return currentUrl
                    retried = true
                    Thread.sleep(350L)
                }
            }
        }
        return currentUrl
    }

    /**
     * Checks the URL in this order: the dir path, daddr-style coordinates, the last place pin, a
     * search on the place name, a search on a query parameter, then @ coordinates. Text hints
     * override names taken from the URL. Returns null when none of these apply.
     */
    private suspend fun parseExpandedGoogleMapsUrl(
        context: Context,
        rawUrl: String,
        textOriginHint: String?,
        textDestHint: String?
    ): ResolvedRouteRequest? {
        // Decoded once up front, so path segments and regexes see spaces and commas rather than
        // percent escapes.
        val decoded = decodeUrl(rawUrl)

        // Xử lý URL Directions (dir/) chứa chuỗi origin -> destination
        if (decoded.contains("/maps/dir/")) {
            val path = decoded.substringAfter("/maps/dir/")
            // Segment 0 is the origin and segment 1 the destination. For
            // "/maps/dir/10.1,106.2/Cho+Ben+Thanh/data=..." the origin point is parsed from
            // segment 0 and the destination name is "Cho Ben Thanh".
            val segments = path.split("/")
            val rawOriginSeg = segments.getOrNull(0)?.replace('+', ' ')?.trim() ?: ""
            val rawDestSeg = segments.getOrNull(1)?.replace('+', ' ')?.trim() ?: ""

            val waypoints = dirWaypointsRegex.findAll(decoded).mapNotNull { m ->
                // Waypoints are written !1d<longitude>!2d<latitude>.
                val lon = m.groupValues[1].toDoubleOrNull()
                val lat = m.groupValues[2].toDoubleOrNull()
                if (lat != null && lon != null && isValidCoord(lat, lon)) GeoPoint(lat, lon) else null
            }.toList()

            var oPt = parseCoordSegment(rawOriginSeg)
            var dPt = parseCoordSegment(rawDestSeg)

            // Waypoints only fill points still missing. With two or more, the first fills the
            // origin and the last fills the destination; with exactly one, only the destination is
            // filled.
            if (waypoints.size >= 2) {
                if (oPt == null) oPt = waypoints.first()
                if (dPt == null) dPt = waypoints.last()
            } else if (waypoints.size == 1) {
                if (dPt == null) dPt = waypoints[0]
            }

            // The segment is rejected as a name when it is blank, an @ viewport, a data= blob or a
            // coordinate pair. The fixed label that results also acts as a marker that skips the
            // search below.
            val finalDestName = textDestHint ?: if (rawDestSeg.isNotBlank() && !rawDestSeg.startsWith("@") && !rawDestSeg.startsWith("data=") && parseCoordSegment(rawDestSeg) == null) rawDestSeg else "Điểm đến Google Maps"
            // The origin name is null for current-location phrases and for coordinate segments.
            val finalOriginName = textOriginHint ?: if (rawOriginSeg.isNotBlank() && !isCurrentLocationPhrase(rawOriginSeg) && parseCoordSegment(rawOriginSeg) == null) rawOriginSeg else null

            // Tra cứu địa điểm nếu tọa độ null
            if (dPt == null && finalDestName != "Điểm đến Google Maps") {
                dPt = searchPlaces(context, finalDestName, limit = 1).firstOrNull()?.point
            }
            if (oPt == null && !finalOriginName.isNullOrBlank() && !isCurrentLocationPhrase(finalOriginName)) {
                oPt = searchPlaces(context, finalOriginName, limit = 1).firstOrNull()?.point
            }

            // Without a destination point, the same URL continues through the checks below.
            if (dPt != null) return ResolvedRouteRequest(oPt, finalOriginName, dPt, finalDestName)
        }

        // Origin coordinates are used only when daddr-style destination coordinates are also
        // found.
        val originCoord = saddrCoordRegex.find(decoded)?.let { m ->
            GeoPoint(m.groupValues[1].toDouble(), m.groupValues[2].toDouble())
        }
        val daddrMatch = daddrCoordRegex.find(decoded)
        if (daddrMatch != null) {
            val point = GeoPoint(daddrMatch.groupValues[1].toDouble(), daddrMatch.groupValues[2].toDouble())
            val name = textDestHint ?: reverseGeocodeName(context, point)
            return ResolvedRouteRequest(originCoord, null, point, name)
        }

        // The place name runs up to the next /, @ or ?, with + turned into spaces.
        val placeName = Regex("""/maps/place/([^/@?]+)""").find(decoded)?.groupValues?.getOrNull(1)?.replace('+', ' ')?.trim()

        // When the data blob holds several !3d!4d pairs, the last one is taken.
        val pinMatch = placePinRegex.findAll(decoded).lastOrNull()
        if (pinMatch != null) {
            val point = GeoPoint(pinMatch.groupValues[1].toDouble(), pinMatch.groupValues[2].toDouble())
            val name = textDestHint ?: placeName ?: reverseGeocodeName(context, point)
            return ResolvedRouteRequest(null, null, point, name)
        }

        if (!placeName.isNullOrBlank()) {
            val places = searchPlaces(context, placeName, limit = 1)
            if (places.isNotEmpty()) {
                return ResolvedRouteRequest(null, null, places[0].point, textDestHint ?: places[0].name)
            }
        }

        // If parsing throws, runCatching turns the query into null and the step is skipped.
        val query = runCatching {
            val u = Uri.parse(decoded)
            u.getQueryParameter("daddr") ?: u.getQueryParameter("destination") ?: u.getQueryParameter("q") ?: u.getQueryParameter("query")
        }.getOrNull()
        if (!query.isNullOrBlank()) {
            val places = searchPlaces(context, query, limit = 1)
            if (places.isNotEmpty()) {
                return ResolvedRouteRequest(null, null, places[0].point, textDestHint ?: places[0].name)
            }
        }

        // The @lat,lon pair is the final fallback before returning null.
        val atMatch = atCoordRegex.find(decoded)
        if (atMatch != null) {
            val point = GeoPoint(atMatch.groupValues[1].toDouble(), atMatch.groupValues[2].toDouble())
            val name = textDestHint ?: placeName ?: reverseGeocodeName(context, point)
            return ResolvedRouteRequest(null, null, point, name)
        }

        return null
    }

    /**
     * Removes URLs first. A "from X to Y" phrasing, in English or Vietnamese keywords, yields both
     * parts, so "from A to B via C" gives ("A", "B"). Otherwise the first line that is neither
     * boilerplate nor a duration becomes the destination, capped at 80 characters, and the origin
     * is null.
     */
    private fun parseOriginAndDestFromShareText(sharedText: String?): Pair<String?, String?> {
        if (sharedText.isNullOrBlank()) return null to null
        val plainTextBlock = urlExtractRegex.replace(sharedText, "").trim()
        
        val routeRegex = Regex("""(?i)(?:từ|from)\s+(.+?)\s+(?:đến|tới|to)\s+(.+?)(?:\s+(?:qua|via)\s+|\n|$)""")
        val routeMatch = routeRegex.find(plainTextBlock)
        if (routeMatch != null) {
            val rawOriginStr = routeMatch.groupValues[1].trim().takeIf { it.isNotBlank() }
            val rawDestStr = routeMatch.groupValues[2].trim().takeIf { it.isNotBlank() }
            return rawOriginStr to rawDestStr
        }

        val lines = plainTextBlock.lines().map { it.trim() }.filter { line ->
            if (line.isBlank()) return@filter false
            if (line.contains("chia sẻ tuyến đường", ignoreCase = true)) return@filter false
            if (line.contains("shared route", ignoreCase = true)) return@filter false
            if (line.contains("truy cập vào", ignoreCase = true)) return@filter false
            // Drops duration lines such as "25 min (12 km)".
            if (line.matches(Regex("""^\d+\s*(?:p|phút|min|giờ|h)\s*\(.*\)$""", RegexOption.IGNORE_CASE))) return@filter false
            true
        }

        var outDest: String? = null
        
        if (lines.isNotEmpty()) {
            outDest = lines.first().take(80)
        }
        
        return null to outDest
    }

    private fun parseCoordSegment(seg: String): GeoPoint? {
        // The anchored regex must match the whole segment. A matching pair can still be rejected
        // by isValidCoord.
        val m = rawCoordPairRegex.find(seg) ?: return null
        val lat = m.groupValues[1].toDoubleOrNull() ?: return null
        val lon = m.groupValues[2].toDoubleOrNull() ?: return null
        return if (isValidCoord(lat, lon)) GeoPoint(lat, lon) else null
    }

    private fun isCurrentLocationPhrase(s: String): Boolean {
        val l = s.lowercase()
        // Substring matches on the lowercased text, except "my location", which must be the entire
        // string.
        return l.contains("vị trí của bạn") || l.contains("your location") || l.contains("current location") || l == "my location"
    }

    private fun cleanNonUrlText(s: String?): String? =
        s?.replace(urlExtractRegex, "")?.trim()?.takeIf { it.isNotBlank() }


    /**
     * GeoJSON coordinates are ordered [lon, lat], so index 1 is the latitude. A near point adds
     * lat/lon bias parameters. A feature missing its geometry throws, and the outer catch then
     * discards every result.
     */
    internal fun geocodeWithPhoton(query: String, near: GeoPoint?, limit: Int): List<ResolvedPlace> {
        return try {
            val qEnc = URLEncoder.encode(query, "UTF-8")
            val biasStr = if (near != null) "&lat=${near.lat}&lon=${near.lon}" else ""
            val url = "https://photon.komoot.io/api/?q=$qEnc&limit=$limit$biasStr"
            val req = Request.Builder().url(url).header("User-Agent", "DongHoWatchNav/3.0").build()
            // execute() blocks the calling thread.
            apiClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val body = resp.body?.string() ?: return@use emptyList()
                val root = JSONObject(body)
                val features = root.optJSONArray("features") ?: return@use emptyList()
                (0 until features.length()).mapNotNull { i ->
                    val feature = features.getJSONObject(i)
                    val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")
                    val props = feature.optJSONObject("properties")
                    val name = props?.optString("name")?.takeIf { it.isNotBlank() } ?: query
                    val streetVal = props?.optString("street")?.takeIf { it.isNotBlank() }
                    val districtVal = props?.optString("district")?.takeIf { it.isNotBlank() }
                    val cityVal = props?.optString("city")?.takeIf { it.isNotBlank() }
                    val addr = listOfNotNull(streetVal, districtVal, cityVal).joinToString(", ")
                    ResolvedPlace(name, addr, GeoPoint(coords.getDouble(1), coords.getDouble(0)))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Results are restricted to Vietnam with Vietnamese labels, and lat/lon arrive as strings.
     * With an empty name, a display_name of "Ben Thanh, District 1" gives the title "Ben Thanh"
     * and the subtitle "District 1".
     */
    internal fun geocodeWithNominatim(query: String, limit: Int): List<ResolvedPlace> {
        return try {
            val enc = URLEncoder.encode(query, "UTF-8")
            val url = "https://nominatim.openstreetmap.org/search?format=json&limit=$limit&countrycodes=vn&accept-language=vi&q=$enc"
            val req = Request.Builder().url(url).header("User-Agent", "DongHoWatchNav/3.0").build()
            apiClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                val arr = JSONArray(resp.body?.string() ?: return@use emptyList())
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val disp = o.optString("display_name", query)
                    val title = o.optString("name").takeIf { it.isNotBlank() } ?: disp.substringBefore(",")
                    val sub = disp.removePrefix(title).trim(' ', ',')
                    ResolvedPlace(title, sub, GeoPoint(o.getString("lat").toDouble(), o.getString("lon").toDouble()))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    internal fun isValidCoord(lat: Double, lon: Double): Boolean {
        // Rejects exactly (0,0) as well as out-of-range values.
        return lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
    }

    /**
     * A string with malformed percent escapes is returned unchanged. URLDecoder also turns '+'
     * into a space.
     */
    private fun decodeUrl(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (_: Throwable) { s }
}
