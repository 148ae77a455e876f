/*
 * Turns navigation notifications from the two packages named in the companion object into a
 * maneuver, distance, street and ETA line for a watch. It reads title, text, big text and
 * sub-text, and falls back to strings read out of the notification's RemoteViews by reflection.
 * Each new, distinct notification becomes an ExternalNavMirrorState and a NavTelemetry stored in
 * NavigationStateHolder. That telemetry is then sent through WearSyncManager on an IO coroutine
 * and may start NavigationForegroundService in mirror mode. When a notification is removed, the
 * mirror is cleared and the service is asked to stop, but only if no route of its own is active.
 */
package com.ixronor.watchnav.mobile.service

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.ixronor.watchnav.mobile.state.ExternalNavMirrorState
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.sync.WearSyncManager
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WazeNotificationListener : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed send from cancelling later launches; the scope is cancelled
     * in onDestroy, so sends still pending stop with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Used by the fallback test, the navigation filter and the distance parse; parseMeters reads
     * capture groups 1 and 2 of its match, so the pattern has to keep both groups.
     */
    private val distanceRegex = Regex("")

    // Debounce: tránh xử lý notification trùng liên tiếp
    private var lastSummary = ""

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // ---- Notification posted ----

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        // A null notification or package ends processing here, and only PKG_GMAPS or PKG_WAZE go
        // further.
        val pkg = sbn?.packageName ?: return
        if (pkg != PKG_GMAPS && pkg != PKG_WAZE) return

        val notif = sbn.notification ?: return
        val extras = notif.extras
        // title and subText are var because the RemoteViews fallback below may replace them.
        var title = extras?.getCharSequence("android.title")?.toString()?.trim().orEmpty()
        val text  = extras?.getCharSequence("android.text")?.toString()?.trim().orEmpty()
        val bigText = extras?.getCharSequence("android.bigText")?.toString()?.trim().orEmpty()
        var subText = extras?.getCharSequence("android.subText")?.toString()?.trim().orEmpty()
        // Big text wins over plain text whenever it is not blank.
        var body  = bigText.ifBlank { text }

        // Fallback: Nếu title/body trống hoặc không chứa khoảng cách, đọc từ RemoteViews
        val isBodyMissingDistance = !distanceRegex.containsMatchIn("$title $body")
        if ((title.isEmpty() && body.isEmpty()) || isBodyMissingDistance) {
            // The expanded view is tried first, and the normal view only when the expanded one
            // yields no strings.
            val texts = extractTextsFromRemoteViews(notif.bigContentView).ifEmpty { extractTextsFromRemoteViews(notif.contentView) }
            if (texts.isNotEmpty()) {
                // The first extracted string replaces the title when the title is empty or lacks a
                // distance; the second fills only an empty body, and the rest, joined, fill only
                // an empty subText. Example: strings [A, B, C, D] with all three fields empty give
                // title A, body B, subText CD.
                if (title.isEmpty() || !distanceRegex.containsMatchIn(title)) {
                    title = texts.getOrNull(0).orEmpty()
                }
                if (body.isEmpty()) {
                    body = texts.getOrNull(1).orEmpty()
                }
                if (subText.isEmpty()) {
                    subText = texts.drop(2).joinToString("")
                }
            }
        }

        if (title.isEmpty() && body.isEmpty()) return

        // Bỏ qua nếu nội dung không đổi (notification bị spam cập nhật liên tục)
        val key = "$title | $body | $subText"
        // The same title, body and subText as the last handled notification means a repeated
        // update, so nothing is stored or re-sent; this also stops a repeated hazard alert, since
        // the check comes before the hazard scan.
        if (key == lastSummary) return
        lastSummary = key

        // Phát hiện cảnh báo tốc độ camera / cảnh sát của Waze
        if (pkg == PKG_WAZE) {
            // Runs before the navigation filter, so a PKG_WAZE notification that is not navigation
            // can still raise an alert.
            checkWazeHazardAlerts(title + "" + body)
        }

        // Chỉ xử lý notification dẫn đường
        val ongoing = (notif.flags and Notification.FLAG_ONGOING_EVENT) != 0
        val isNavCategory = notif.category == Notification.CATEGORY_NAVIGATION
        val hasDistance = distanceRegex.containsMatchIn("$title $body")
        // Any one of the ongoing flag, the navigation category or a distance match is enough to
        // continue.
        if (!(ongoing || isNavCategory || hasDistance)) return

        val cleanTitle = title.replace("", " - ").replace("", " - ").trim()
        val cleanBody = body.replace("", " - ").replace("", " - ").trim()

        // The title is searched first; distStr swaps a decimal comma for a dot for display.
        val distMatch = distanceRegex.find(cleanTitle) ?: distanceRegex.find(cleanBody)
        val distStr = distMatch?.value?.replace(',', '.').orEmpty()
        val distMeters = parseMeters(distMatch)

        // Tách phần instruction khỏi khoảng cách
        val street = when {
            // If the distance is in one of title or body and the other is non-empty, the other is
            // the street; otherwise the text after the first " - " in the title, or both joined.
            // The chain then strips the distance, the words trong, cách and in, and side-of-road
            // notes, and defaults to a straight-ahead message when blank.
            distMatch != null && cleanTitle.contains(distMatch.value) && cleanBody.isNotEmpty() -> cleanBody
            distMatch != null && cleanBody.contains(distMatch.value) && cleanTitle.isNotEmpty() -> cleanTitle
            cleanTitle.contains(" - ") -> cleanTitle.substringAfter(" - ").ifBlank { cleanBody }
            else -> "$cleanTitle $cleanBody".trim()
        }
            .replace(distMatch?.value.orEmpty(), "")
            .replace(Regex("""(?i)\b(?:trong|cách|in)\b"""), "")
            .replace(Regex("""(?i)\((?:ở bên trái|ở bên phải|on the left|on the right)\)"""), "")
            .replace(Regex(""), "")
            .trim(*charArrayOf())
            .ifBlank { "Đi thẳng theo lộ trình" }

        // Reads the raw title and body, not the cleaned or stripped text.
        val maneuver = parseVietnameseAndEnglishManeuver("$title $body")
        // A blank ETA gets a fixed label for PKG_GMAPS and stays empty for other sources.
        val eta = subText.replace("", "").trim(*charArrayOf())
            .ifBlank { if (pkg == PKG_GMAPS) "Đồng bộ trực tiếp Google Maps" else "" }
        val appName = if (pkg == PKG_GMAPS) "GG Maps" else "Waze"

        // The street is capped at 52 characters and the ETA at 36; stepHash is the hash of the
        // lowercased street, so steps with the same street text share a stepIndex.
        val externalMirror = ExternalNavMirrorState(
            appSource = appName,
            maneuver = maneuver,
            distanceMeters = distMeters,
            distanceText = distStr.ifBlank { "" },
            streetName = street.take(52),
            etaLine = eta.take(36),
            stepHash = street.lowercase().hashCode(),
            timestampMs = System.currentTimeMillis(),
        )
        
        // Read before the mirror is updated, so the start check below sees the state from before
        // this notification.
        val wasNavigating = NavigationStateHolder.telemetry.value.isNavigating
        NavigationStateHolder.updateExternalMirror(externalMirror)
        
        // Cập nhật telemetry cục bộ trước khi gửi bất đồng bộ
        val quickTelemetry = NavTelemetry(
            isNavigating = true,
            maneuver = externalMirror.maneuver,
            stepDistanceMeters = externalMirror.distanceMeters,
            formattedStepDistOverride = externalMirror.distanceText,
            streetName = externalMirror.streetName,
            etaLineOverride = externalMirror.etaLine,
            sourceLabel = externalMirror.appSource,
            stepIndex = externalMirror.stepHash,
        )
        // Local state is updated at once; the send to the watch follows asynchronously on IO.
        NavigationStateHolder.updateTelemetry(quickTelemetry)

        // Gửi ngay lên đồng hồ
        scope.launch {
            WearSyncManager.sendTelemetry(applicationContext, quickTelemetry)
        }

        // Chỉ khởi động foreground service khi chưa có lộ trình và chưa dẫn đường
        if (NavigationStateHolder.activeRoute.value == null && !wasNavigating) {
            // Only requested when there was no active route and no navigation before this post;
            // any failure to start is absorbed by runCatching.
            val serviceIntent = Intent(this, NavigationForegroundService::class.java).apply {
                action = NavigationForegroundService.ACTION_START_EXTERNAL_MIRROR
            }
            runCatching {
                ContextCompat.startForegroundService(this, serviceIntent)
            }
        }
    }

    // ---- Notification removed ----

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        val pkg = sbn?.packageName ?: return
        if (pkg != PKG_GMAPS && pkg != PKG_WAZE) return

        // Clearing the key lets the next post go through even if its text matches the last one.
        lastSummary = ""
        // Only mirror-only state is torn down; an active route and its service are left alone.
        if (NavigationStateHolder.activeRoute.value == null &&
            NavigationStateHolder.externalMirror.value != null
        ) {
            NavigationStateHolder.updateExternalMirror(null)
            val stopIntent = Intent(this, NavigationForegroundService::class.java).apply {
                action = NavigationForegroundService.ACTION_STOP
            }
            runCatching { startService(stopIntent) }
        }
    }

    // ---- RemoteViews introspection ----

    /**
     * Dùng reflection để đọc text thô từ RemoteViews.
     */
    private fun extractTextsFromRemoteViews(rv: RemoteViews?): List<String> {
        if (rv == null) return emptyList()
        val found = mutableListOf<String>()
        try {
            val rvClass = rv.javaClass
            // Dò mActions field của RemoteViews
            var cls: Class<*>? = rvClass
            // Walks up the class hierarchy until some class declares a field named mActions, reads
            // it as an Iterable, and stops after that first class; a non-Iterable value ends the
            // search.
            while (cls != null && cls != Any::class.java) {
                val field = cls.declaredFields.firstOrNull { it.name == "mActions" }
                if (field != null) {
                    field.isAccessible = true
                    val actions = field.get(rv) as? Iterable<*> ?: break
                    for (action in actions) {
                        if (action == null) continue
                        // Lấy mọi field CharSequence bên trong mỗi action
                        for (f in action.javaClass.declaredFields) {
                            f.isAccessible = true
                            val v = runCatching { f.get(action) }.getOrNull()
                            if (v is CharSequence && v.isNotBlank()) {
                                val s = v.toString().trim()
                                // Each CharSequence field of every action is kept if, trimmed, it
                                // has at least 2 characters, does not start with "set" and was not
                                // seen before. First-seen order is kept, which the title, body and
                                // subText split relies on.
                                if (s.length >= 2 && !s.startsWith("set") && !found.contains(s)) {
                                    found.add(s)
                                }
                            }
                        }
                    }
                    break
                }
                cls = cls.superclass
            }
        } catch (e: Exception) {
        }
        // Strings collected before any exception are still returned.
        return found
    }

    /**
     * Keyword groups are checked in the order camera, police, hazard; the first matching group
     * posts one alert per call, using the original-case text cut to 38 characters.
     */
    private fun checkWazeHazardAlerts(text: String) {
        val lower = text.lowercase()
        if (listOf("camera", "", "red light", "speed").any { lower.contains(it) }) {
            NavigationStateHolder.postWazeAlert(HazardType.RED_LIGHT_CAMERA, text.take(38))
        } else if (listOf("", "police", "").any { lower.contains(it) }) {
            NavigationStateHolder.postWazeAlert(HazardType.WAZE_POLICE, text.take(38))
        } else if (listOf("", "accident", "nguy hiểm", "hazard")
                .any { lower.contains(it) }) {
            NavigationStateHolder.postWazeAlert(HazardType.WAZE_HAZARD, text.take(38))
        }
    }

    companion object {
        private const val PKG_GMAPS = "com.google.android.apps.maps"
        private const val PKG_WAZE = ""
    }

    // ---- Parsers ----

    private fun parseMeters(match: MatchResult?): Int {
        if (match == null) return 0
        // A number that does not parse gives 0. The first unit branch scales by 1000, so "1,5"
        // becomes 1.5 and then 1500; any other unit rounds the value, so 1.5 becomes 2.
        val value = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return 0
        return when (match.groupValues[2].lowercase()) {
            "" -> (value * 1000.0).roundToInt()
            else -> value.roundToInt()
        }
    }

    private fun parseVietnameseAndEnglishManeuver(raw: String): ManeuverType {
        // Side-of-road notes are removed first so their words do not take part in the keyword
        // match below.
        val t = raw.replace(Regex("""(?i)\((?:ở bên trái|ở bên phải|on the left|on the right)\)"""), "").lowercase()
        // The first matching list wins, so order matters: arrival, U-turn and roundabout come
        // before turns, and sharp and slight before plain turns. For example, "keep left" gives
        // SLIGHT_LEFT before TURN_LEFT is tried; with no match the result is STRAIGHT.
        return when {
            listOf("", "", "arrive", "destination").any { t.contains(it) } -> ManeuverType.ARRIVE
            listOf("", "", "u-turn", "make a u").any { t.contains(it) } -> ManeuverType.UTURN
            listOf("", "bùng binh", "roundabout", "rotary").any { t.contains(it) } -> ManeuverType.ROUNDABOUT
            listOf("ngoặt trái", "cua gắt sang trái", "sharp left").any { t.contains(it) } -> ManeuverType.SHARP_LEFT
            listOf("ngoặt phải", "cua gắt sang phải", "sharp right").any { t.contains(it) } -> ManeuverType.SHARP_RIGHT
            listOf("chếch sang trái", "chếch trái", "", "slight left", "bear left", "keep left").any { t.contains(it) } -> ManeuverType.SLIGHT_LEFT
            listOf("chếch sang phải", "chếch phải", "", "slight right", "bear right", "keep right").any { t.contains(it) } -> ManeuverType.SLIGHT_RIGHT
            listOf("", "", "turn left", "left onto").any { t.contains(it) } -> ManeuverType.TURN_LEFT
            listOf("", "", "turn right", "right onto").any { t.contains(it) } -> ManeuverType.TURN_RIGHT
            else -> ManeuverType.STRAIGHT
        }
    }
}
