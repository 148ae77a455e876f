/*
 * Holds one snapshot of navigation state and converts it to and from UTF-8 JSON bytes with short
 * keys. The display helpers return a ready-made label when its override string is non-blank, and
 * otherwise format the raw numbers through formatMeters. Decoding falls back to the constructor
 * defaults for missing keys and unknown enum names, and returns a default instance if parsing
 * fails. toJsonBytes and fromJsonBytes must keep the same key names.
 */
package com.ixronor.watchnav.shared

import java.util.Locale
import org.json.JSONObject

// NavTelemetry — JSON olarak taşınan navigasyon verisi

data class NavTelemetry(
    val isNavigating: Boolean = false,
    val maneuver: ManeuverType = ManeuverType.STRAIGHT,
    /** Adıma kalan metre */
    val stepDistanceMeters: Int = 0,
    /** Hazır mesafe etiketi (ör. "500 m"); boşsa stepDistanceMeters formatlanır */
    val formattedStepDistOverride: String = "",
    val streetName: String = "",
    val etaMinutes: Int = 0,
    val remainingMeters: Int = 0,
    /** Hazır ETA satırı; boşsa eta/rem */
    val etaLineOverride: String = "",
    val speedKmh: Int = 0,
    val speedLimitKmh: Int = 0,
    val hazardType: HazardType = HazardType.NONE,
    val hazardText: String = "",
    val hazardDistanceMeters: Int = 0,
    val isAmbientOled: Boolean = false,
    val stepIndex: Int = 0,
    val sourceLabel: String = "Route",
    val isVoiceMuted: Boolean = false,
) {
    fun speedLimitLabel(): String = if (speedLimitKmh > 0) speedLimitKmh.toString() else "--"
    /**
     * True only when a limit is known and the speed exceeds it by more than 3 km/h: with a limit
     * of 50, a speed of 53 gives false and 54 gives true.
     */
    val isOverSpeed: Boolean get() = speedLimitKmh > 0 && speedKmh > speedLimitKmh + 3

    fun formatStepDistance(): String {
        if (formattedStepDistOverride.isNotBlank()) return formattedStepDistOverride
        return formatMeters(stepDistanceMeters)
    }

    fun formatEtaLine(): String {
        if (etaLineOverride.isNotBlank()) return etaLineOverride
        val distStr = formatMeters(remainingMeters)
        // Example: 12 minutes and 2500 remaining meters give "12 phút · 2.5 km".
        return "$etaMinutes phút · $distStr"
    }

    /**
     * Enums are written by name, so if a constant is renamed, decoding that value falls back to
     * the default.
     */
    fun toJsonBytes(): ByteArray = JSONObject().apply {
        put("nav",      isNavigating)
        put("man",      maneuver.name)
        put("sDist",    stepDistanceMeters)
        put("sDistStr", formattedStepDistOverride)
        put("street",   streetName)
        put("etaMin",   etaMinutes)
        put("remM",     remainingMeters)
        put("etaStr",   etaLineOverride)
        put("spd",      speedKmh)
        put("lim",      speedLimitKmh)
        put("hazT",     hazardType.name)
        put("hazTxt",   hazardText)
        put("hazD",     hazardDistanceMeters)
        put("oled",     isAmbientOled)
        put("idx",      stepIndex)
        put("src",      sourceLabel)
        put("mute",     isVoiceMuted)
    }.toString().toByteArray(Charsets.UTF_8)

    companion object {
        fun formatMeters(meters: Int): String = when {
            // Locale.US forces a dot as the decimal separator, whatever the device locale is: 2500
            // becomes "2.5 km".
            meters >= 1000 -> "%.1f km".format(Locale.US, meters / 1000.0)
            else -> {
                // Integer division rounds values above 50 down to a multiple of 10, so 487 becomes
                // "480 m". Values of 50 or less stay exact, and negative values are clamped to 0.
                val r = if (meters > 50) meters / 10 * 10 else meters.coerceAtLeast(0)
                "$r m"
            }
        }

        // Any exception, such as malformed JSON, yields a default NavTelemetry, so this method
        // never throws to the caller.
        fun fromJsonBytes(bytes: ByteArray): NavTelemetry = try {
            val o = JSONObject(String(bytes, Charsets.UTF_8))
            NavTelemetry(
                isNavigating        = o.optBoolean("nav", false),
                maneuver            = runCatching { ManeuverType.valueOf(o.optString("man", "STRAIGHT")) }.getOrDefault(ManeuverType.STRAIGHT),
                stepDistanceMeters  = o.optInt("sDist", 0),
                formattedStepDistOverride = o.optString("sDistStr", ""),
                streetName          = o.optString("street", ""),
                etaMinutes          = o.optInt("etaMin", 0),
                remainingMeters     = o.optInt("remM", 0),
                etaLineOverride     = o.optString("etaStr", ""),
                speedKmh            = o.optInt("spd", 0),
                speedLimitKmh       = o.optInt("lim", 0),
                hazardType          = runCatching { HazardType.valueOf(o.optString("hazT", "NONE")) }.getOrDefault(HazardType.NONE),
                hazardText          = o.optString("hazTxt", ""),
                hazardDistanceMeters= o.optInt("hazD", 0),
                isAmbientOled       = o.optBoolean("oled", false),
                stepIndex           = o.optInt("idx", 0),
                sourceLabel         = o.optString("src", "Route"),
                isVoiceMuted        = o.optBoolean("mute", false),
            )
        } catch (_: Exception) { NavTelemetry() }
    }
}
