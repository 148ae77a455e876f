package com.ixronor.watchnav.mobile.net

import android.content.Context

import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace

/**
 * Multi-suggestion place search: share links and raw coordinates first, then the
 * Android geocoder, Photon (OSM) to fill remaining slots, and Nominatim when nothing was found.
 */
internal suspend fun GoogleMapsShareResolver.searchPlaces(
    query: String,
    context: Context,
    limit: Int,
    nearPoint: GeoPoint?
): List<ResolvedPlace> {
    val q = query.trim()
    // Shorter queries return empty without any lookup.
    if (q.length < 2) return emptyList()

    // Google Maps share URL pasted as text — resolve via the share-link pipeline first.
    if (q.startsWith("http://") || q.startsWith("https://")) {
        // A link that fails to resolve falls through to coordinate and text search.
        resolveShareToRouteRequest(context, q, null)?.let {
            return listOf(ResolvedPlace(it.destinationName, "Từ liên kết Google Maps", it.destination))
        }
    }

    // Raw lat,lng
    rawCoordPairRegex.find(q)?.let { m ->
        val la = m.groupValues[1].toDoubleOrNull()
        val lo = m.groupValues[2].toDoubleOrNull()
        // A pair that fails isValidCoord is searched as plain text instead.
        if (la != null && lo != null && isValidCoord(la, lo)) {
            val g = GeoPoint(la, lo)
            val name = reverseGeocodeName(context, g)
            return listOf(ResolvedPlace(name, "$la, $lo", g))
        }
    }

    val results = mutableListOf<ResolvedPlace>()

    // 1. Android on-device geocoder
    results += geocodeWithAndroidNative(context, q, limit)

    // 2. Photon (OSM) when Android didn't fill all slots; skip hits within 60 m of one already kept
    if (results.size < limit) {
        // Photon is asked only for the remaining slots, e.g. limit 5 with 3 Android hits requests
        // 2; dropped near-duplicates are not refilled.
        for (ph in geocodeWithPhoton(q, nearPoint, limit - results.size)) {
            if (results.none { it.point.distanceToMeters(ph.point) < 60.0 }) {
                results.add(ph)
            }
        }
    }

    // 3. Fallback: Nominatim when nothing was found
    if (results.isEmpty()) {
        results += geocodeWithNominatim(q, limit)
    }

    return results.take(limit)
}
