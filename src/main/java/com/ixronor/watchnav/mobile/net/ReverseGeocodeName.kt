/*
 * Builds a short display name for a coordinate using the platform Geocoder with a Vietnamese
 * locale. It falls back to the coordinates at four decimals, for example 10.776889, 106.700806 →
 * "10.7769, 106.7008".
 */
package com.ixronor.watchnav.mobile.net

import android.content.Context
import android.location.Geocoder
import com.ixronor.watchnav.mobile.model.GeoPoint
import java.util.Locale

@Suppress("DEPRECATION")
internal fun reverseGeocodeName(context: Context, point: GeoPoint): String {
    return try {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        if (!Geocoder.isPresent()) return String.format(Locale.US, "%.4f, %.4f", point.lat, point.lon)
        val g = Geocoder(context, Locale("vi", "VN"))
        // This is the deprecated blocking overload, so it runs on the calling thread.
        val list = g.getFromLocation(point.lat, point.lon, 1)
        val addr = list?.firstOrNull() ?: return String.format(Locale.US, "%.4f, %.4f", point.lat, point.lon)
        val thoroughfare = addr.thoroughfare
        val area = addr.subAdminArea ?: addr.locality
        var line = addr.getAddressLine(0)
        // The country suffix is cut off in either spelling.
        line = line?.substringBefore(", Việt Nam")?.substringBefore(", Vietnam")
        when {
            // Street plus district is preferred, with subAdminArea tried before locality;
            // otherwise the address line is capped at 55 characters.
            !thoroughfare.isNullOrBlank() && !area.isNullOrBlank() -> "$thoroughfare, $area"
            line.isNullOrBlank() -> String.format(Locale.US, "%.4f, %.4f", point.lat, point.lon)
            else -> line.take(55)
        }
    } catch (e: Exception) {
        // Any geocoder exception also falls back to the coordinate text.
        String.format(Locale.US, "%.4f, %.4f", point.lat, point.lon)
    }
}
