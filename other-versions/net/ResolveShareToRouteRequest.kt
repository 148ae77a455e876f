/*
 * Turns shared text and/or a data URI into a route request, trying three sources in order. First,
 * a geo-URI match gives coordinates with an optional label, or a query to search. Next, an http
 * URL is expanded and parsed with origin and destination hints taken from the text. Last, the
 * destination and an optional origin are found by place search. The function returns null when all
 * three fail.
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.net.Uri
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest

internal suspend fun resolveShareToRouteRequest(
    sharedText: String?,
    dataUri: Uri?,
    context: Context,
): ResolvedRouteRequest? {
    // Null inputs are dropped and the rest are joined on a newline, so every regex below scans the
    // text and the URI together.
    val rawInput = listOfNotNull(sharedText, dataUri?.toString()).joinToString("\n").trim()
    if (rawInput.isBlank()) return null

    val geoMatch = GoogleMapsShareResolver.geoUriRegex.find(rawInput)
    if (geoMatch != null) {
        val lat = geoMatch.groupValues[1].toDoubleOrNull()
        val lon = geoMatch.groupValues[2].toDoubleOrNull()
        // The optional third group is URL-decoded and trimmed, then used as either a label or a
        // search query.
        val q = geoMatch.groupValues.getOrNull(3)?.let { GoogleMapsShareResolver.decodeUrl(it) }?.trim()
        if (lat != null && lon != null && GoogleMapsShareResolver.isValidCoord(lat, lon)) {
            // A non-blank query is used as the label; otherwise the point is reverse geocoded into
            // a name.
            val label = q?.takeIf { it.isNotBlank() }
                ?: GoogleMapsShareResolver.reverseGeocodeName(context, GeoPoint(lat, lon))
            return ResolvedRouteRequest(
                null,
                null,
                GeoPoint(lat, lon),
                label,
            )
        }
        // If the coordinates are missing or out of range, the query is searched instead. If that
        // search finds nothing, flow goes on to the URL path.
        if (!q.isNullOrBlank()) {
            val search = GoogleMapsShareResolver.searchPlaces(context, q, limit = 1)
            if (search.isNotEmpty()) {
                return ResolvedRouteRequest(null, null, search[0].point, search[0].name)
            }
        }
    }

    val (textOriginHint, textDestHint) = GoogleMapsShareResolver.parseOriginAndDestFromShareText(sharedText)
    // A URL found in the combined text takes precedence over the raw data URI.
    val url = GoogleMapsShareResolver.urlExtractRegex.find(rawInput)?.value
        ?: dataUri?.toString()

    // The "http" prefix check also admits https links.
    if (!url.isNullOrBlank() && url.startsWith("http")) {
        val expanded = GoogleMapsShareResolver.expandGoogleMapsShortUrl(url)
        GoogleMapsShareResolver.parseExpandedGoogleMapsUrl(context, expanded, textOriginHint, textDestHint)?.let { return it }
    }

    // The destination hint parsed from the text wins; otherwise the cleaned shared text becomes
    // the query.
    val destQuery = textDestHint ?: GoogleMapsShareResolver.cleanNonUrlText(sharedText)
    if (destQuery.isNullOrBlank()) return null
    val destResult = GoogleMapsShareResolver.searchPlaces(context, destQuery, limit = 1).firstOrNull() ?: return null

    // The origin stays null when there is no hint, when the hint names the current location, or
    // when its search finds nothing. That gives a destination-only request.
    val originResult = if (textOriginHint != null && !GoogleMapsShareResolver.isCurrentLocationPhrase(textOriginHint)) {
        GoogleMapsShareResolver.searchPlaces(context, textOriginHint, limit = 1).firstOrNull()
    } else {
        null
    }
    return ResolvedRouteRequest(originResult?.point, originResult?.name, destResult.point, destResult.name)
}
