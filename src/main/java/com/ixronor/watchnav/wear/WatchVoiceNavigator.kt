/*
 * Turns navigation telemetry from the phone into spoken Vietnamese prompts, played from bundled
 * audio assets on the watch. evaluateAndSpeak decides which clips to say, using per-session step
 * indices and cooldown timestamps to avoid repeats. enqueue posts each clip to the main-looper
 * handler, where a bounded queue is played one MediaPlayer at a time. playNext, the completion and
 * error listeners and a 6.5 s watchdog chain together, so a clip that finishes, fails or hangs
 * starts the next one; audio focus is abandoned when the queue empties. init must run first,
 * otherwise playNext returns without playing anything.
 */
package com.ixronor.watchnav.wear

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import com.ixronor.watchnav.shared.NavTelemetry
import kotlin.collections.ArrayDeque

/**
 * Giọng dẫn đường tiếng Việt phát trực tiếp trên đồng hồ từ các clip trong assets,
 * dựa trên telemetry nhận từ điện thoại.
 *
 * Clip được xếp hàng theo độ ưu tiên và phát lần lượt bằng [MediaPlayer]
 * (usage navigation guidance, audio focus dạng duck); clip giọng đọc được tăng tốc
 * qua playbackParams.
 */
object WatchVoiceNavigator {

    /**
     * enqueue, stopNow and the watchdog post their queue and player changes to this main-thread
     * handler, so those changes run one after another.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The MediaPlayers and the focus request share these attributes, so the system treats prompts
     * as navigation speech.
     */
    private val navAudioAttr =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    // ── Queue phát tuần tự, clip kế tiếp bắt đầu khi clip trước kết thúc ──────
    private data class ClipItem(
        val assetPath: String,
        /** NORMAL(1) < HIGH(2) < CRITICAL(3) */
        val prio: Int,
    )

    /**
     * FIFO order; priority never reorders items, and enqueue drops the oldest item once six are
     * waiting.
     */
    private val queue = ArrayDeque<ClipItem>()
    /**
     * The listeners compare against this by identity so that a stale player does not advance the
     * queue; enqueue starts playback only while it is null.
     */
    private var activePlayer: MediaPlayer? = null

    /**
     * Only a CRITICAL clip interrupts the playing clip, and only when that clip has a lower
     * priority.
     */
    private const val PRIO_NORMAL = 1
    private const val PRIO_HIGH = 2
    private const val PRIO_CRITICAL = 3

    private var appCtx: Context? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Written from the caller's thread and read inside handler posts.
     */
    @Volatile
    var isLocalMuted = false
        private set

    // State TBT (per session)
    private var last300mStepIdx = -1
    /**
     * -1 matches no step index of 0 or more, so the first step of a session counts as new.
     */
    private var last100mStepIdx = -1
    private var lastTurnNowStepIdx = -1
    /**
     * Cleared when the hazard becomes NONE, so the same camera can be announced again after the 25
     * s cooldown.
     */
    private var lastCameraSpokenKey = ""
    /**
     * Timestamps in epoch ms; 0 lets the first event pass, because now minus 0 exceeds any
     * cooldown.
     */
    private var lastCameraSpokenMs = 0L
    private var lastOffRouteSpokenMs = 0L
    /**
     * Once true, arrival clips are not queued again until resetSession.
     */
    private var lastArrivedSpoken = false
    private var lastOverspeedMs = 0L
    /**
     * 0 means no limit has been spoken yet, so any positive limit counts as a change.
     */
    private var lastSpokenSpeedLimit = 0

    // Speed limits that have a current_speed_N clip
    private val SUPPORTED_SPEED_CLIPS = setOf(
        10, 20, 30, 35, 40, 50, 60, 70, 80, 90, 100, 110, 120
    )

    /**
     * Watchdog: nếu clip hiện tại vẫn kẹt sau 6.5s thì dừng nó và phát clip kế tiếp.
     */
    private val timeoutRunnable = Runnable {
        // Also caps each clip at about 6.5 s, because the watchdog is armed just before start;
        // stopActivePlayer clears activeItem, so playNext takes the head of the queue.
        stopActivePlayer()
        playNext()
    }

    fun init(context: Context) {
        // Only the first context is kept, and later calls are ignored.
        if (appCtx != null) return
        appCtx = context.applicationContext
        audioManager = appCtx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * Clears every dedup index and cooldown, so a new route speaks from scratch, then stops
     * playback.
     */
    fun resetSession() {
        last300mStepIdx = -1
        last100mStepIdx = -1
        lastTurnNowStepIdx = -1
        lastSpokenSpeedLimit = 0
        lastOverspeedMs = 0L
        lastCameraSpokenKey = ""
        lastCameraSpokenMs = 0L
        lastOffRouteSpokenMs = 0L
        lastArrivedSpoken = false
        stopNow()
    }

    fun stopNow() {
        // Posted, so any enqueue posts already waiting run first and are then cleared; enqueues
        // posted afterwards still play.
        handler.post {
            queue.clear()
            stopActivePlayer()
            abandonFocus()
        }
    }

    fun setLocalMuted(muted: Boolean) {
        // Set before stopNow's post runs, so enqueue posts already waiting see it and drop their
        // clips.
        isLocalMuted = muted
        if (muted) {
            stopNow()
        }
    }

    /**
     * The arrival and off-route branches return early and suppress everything else. Turn,
     * overspeed and speed-limit prompts can all queue in one call, and cameras are checked last.
     */
    fun evaluateAndSpeak(t: NavTelemetry) {
        if (!t.isNavigating || isLocalMuted) {
            // When navigation has merely stopped and the watch is not muted, clips already queued
            // keep playing.
            if (isLocalMuted) stopNow()
            return
        }
        val now = System.currentTimeMillis()

        // Arrive
        if (t.maneuver == ManeuverType.ARRIVE && t.remainingMeters <= 35) {
            // For example, 30 m left on ARRIVE queues the two clips once; the return still blocks
            // other prompts on later calls.
            if (!lastArrivedSpoken) {
                lastArrivedSpoken = true
                enqueue("audio/common/waze_to_goal.mp3", PRIO_CRITICAL)
                enqueue("audio/nav_vi/arrived.mp3", PRIO_CRITICAL)
            }
            return
        }

        // Off-route — cooldown 12s
        if (t.hazardType == HazardType.OFF_ROUTE) {
            // Strict >, so the next prompt comes just over 12 s later at the earliest; the return
            // blocks turn and speed prompts while off route.
            if (now - lastOffRouteSpokenMs > 12_000L) {
                lastOffRouteSpokenMs = now
                enqueue("audio/nav_vi/off_route.mp3", PRIO_HIGH)
            }
            return
        }

        // Turn 300m / turn_now
        if (t.maneuver != ManeuverType.STRAIGHT && t.maneuver != ManeuverType.ARRIVE) {
            val maneuverClip = maneuverClipPath(t.maneuver)
            val d = t.stepDistanceMeters
            when {
                // Each distance band is keyed by step separately, so a step can get both calls.
                // For example, d=320 on step 4 speaks once and a later 280 on step 4 is skipped;
                // distances 41..249 and above 360 say nothing.
                d in 250..360 && t.stepIndex != last300mStepIdx -> {
                    last300mStepIdx = t.stepIndex
                    enqueue("audio/nav_vi/dist_300m.mp3", PRIO_CRITICAL)
                    // enqueue drops the maneuver clip if the same path is already playing or
                    // queued.
                    enqueue(maneuverClip, PRIO_CRITICAL)
                }
                d in 0..40 && t.stepIndex != lastTurnNowStepIdx -> {
                    lastTurnNowStepIdx = t.stepIndex
                    enqueue(maneuverClip, PRIO_CRITICAL)
                }
            }
        }

        // Overspeed — cooldown 12s
        if (t.isOverSpeed && now - lastOverspeedMs > 12_000L) {
            lastOverspeedMs = now
            enqueue("audio/voice_female_01/over_speed_limit.mp3", PRIO_HIGH)
        }

        // Speed limit speak — chỉ khi speedLimit thay đổi và còn hơn 300m tới bước rẽ lẫn điểm đến
        if (
            t.speedLimitKmh > 0 &&
            t.stepDistanceMeters > 300 &&
            t.remainingMeters > 300
        ) {
            // Recorded even when no clip exists, so a limit such as 45 stays silent and is not
            // retried.
            if (t.speedLimitKmh != lastSpokenSpeedLimit) {
                lastSpokenSpeedLimit = t.speedLimitKmh
                if (t.speedLimitKmh in SUPPORTED_SPEED_CLIPS) {
                    enqueue(
                        "audio/voice_female_01/current_speed_${t.speedLimitKmh}.mp3",
                        PRIO_HIGH,
                    )
                }
            }
        } else if (t.speedLimitKmh == 0) {
            // Resetting to zero lets the same limit be spoken again when it reappears; a limit
            // seen within 300 m keeps the previous value.
            lastSpokenSpeedLimit = 0
        }

        // Camera 240m
        when (t.hazardType) {
            HazardType.SPEED_CAMERA, HazardType.RED_LIGHT_CAMERA -> {
                val dist = t.hazardDistanceMeters
                if (dist in 15..240) {
                    // substringBefore returns the whole text when " ·" is absent; text after it
                    // does not change the key.
                    val camKey = "${t.hazardType.name}:${t.hazardText.substringBefore(" ·")}"
                    // A camera is announced only when its key is new and more than 25 s have
                    // passed since the last camera prompt.
                    if (camKey != lastCameraSpokenKey && now - lastCameraSpokenMs > 25_000L) {
                        lastCameraSpokenKey = camKey
                        lastCameraSpokenMs = now
                        enqueue("audio/common/ping2.mp3", PRIO_NORMAL)
                        enqueue(
                            if (t.hazardType == HazardType.RED_LIGHT_CAMERA)
                                "audio/nav_vi/cam_red_light.mp3"
                            else
                                "audio/nav_vi/cam_speed.mp3",
                            PRIO_NORMAL,
                        )
                    }
                    return
                }
            }
            // A camera hazard outside 15..240 m does not clear the key.
            HazardType.NONE -> lastCameraSpokenKey = ""
            else -> {}
        }
    }

    private fun enqueue(assetPath: String, prio: Int) {
        handler.post {
            if (isLocalMuted) return@post
            // Dedup is by asset path against both the playing clip and the queued clips.
            if (activeItem?.assetPath == assetPath) return@post
            if (queue.any { it.assetPath == assetPath }) return@post
            val cur = activeItem
            // The interrupted clip is dropped, and playback resumes from the head of the queue,
            // which is not necessarily this new clip.
            if (cur != null && prio >= PRIO_CRITICAL && prio > cur.prio) {
                stopActivePlayer()
            }
            if (queue.size >= 6) queue.removeFirst()
            queue.addLast(ClipItem(assetPath, prio))
            // If a player is active, its completion chain picks this item up later.
            if (activePlayer == null) playNext()
        }
    }

    /**
     * Read by enqueue for dedup and for the priority comparison.
     */
    private var activeItem: ClipItem? = null

    private fun playNext() {
        // Cancels the previous clip's watchdog before another clip can start.
        handler.removeCallbacks(timeoutRunnable)
        if (isLocalMuted || queue.isEmpty()) {
            // When muted, pending items are discarded; both paths release focus.
            queue.clear()
            activeItem = null
            abandonFocus()
            return
        }
        val ctx = appCtx ?: return
        val item = queue.removeFirst()
        activeItem = item
        requestFocus()
        // Tracks the player so the catch block can release it even before activePlayer is set.
        var created: MediaPlayer? = null
        try {
            val afd: AssetFileDescriptor = ctx.assets.openFd(item.assetPath)
            val mp = MediaPlayer().also { created = it }
            mp.setAudioAttributes(navAudioAttr)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setOnCompletionListener { p ->
                handler.removeCallbacks(timeoutRunnable)
                runCatching { p.release() }
                // The identity check stops a player that was already replaced from advancing the
                // queue a second time.
                if (activePlayer === p) {
                    activePlayer = null
                    activeItem = null
                    playNext()
                }
            }
            mp.setOnErrorListener { p, _, _ ->
                handler.removeCallbacks(timeoutRunnable)
                runCatching { p.release() }
                if (activePlayer === p) {
                    activePlayer = null
                    activeItem = null
                    playNext()
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Set before prepare so the listeners and the catch block see it.
            activePlayer = mp
            mp.prepare()
            // For example, over_speed_limit plays at 1.32x, cam_speed at 1.15x and ping2 at 1.0x.
            val watchRate = when {
                item.assetPath.contains("voice_female_01") -> 1.32f
                item.assetPath.contains("nav_vi") -> 1.15f
                else -> 1.0f
            }
            if (watchRate != 1f) {
                // If setting the speed throws, the clip plays at normal speed.
                runCatching { mp.playbackParams = mp.playbackParams.setSpeed(watchRate) }
            }
            // Watchdog timeout
            handler.postDelayed(timeoutRunnable, 6_500L)
            mp.start()
        } catch (_: Exception) {
            // A missing asset or a failed prepare releases the player and moves on, recursing
            // through the queue until a clip plays or the queue is empty.
            runCatching { created?.release() }
            activePlayer = null
            activeItem = null
            playNext()
        }
    }

    private fun stopActivePlayer() {
        handler.removeCallbacks(timeoutRunnable)
        // Errors from stopping or releasing are swallowed, so the fields below are always cleared.
        runCatching { activePlayer?.stop(); activePlayer?.release() }
        activePlayer = null
        activeItem = null
    }

    /**
     * An exhaustive when, so a new ManeuverType forces a mapping here.
     */
    private fun maneuverClipPath(m: ManeuverType): String = when (m) {
        ManeuverType.TURN_LEFT -> "audio/nav_vi/turn_left.mp3"
        ManeuverType.TURN_RIGHT -> "audio/nav_vi/turn_right.mp3"
        ManeuverType.SLIGHT_LEFT -> "audio/nav_vi/slight_left.mp3"
        ManeuverType.SLIGHT_RIGHT -> "audio/nav_vi/slight_right.mp3"
        ManeuverType.SHARP_LEFT -> "audio/nav_vi/sharp_left.mp3"
        ManeuverType.SHARP_RIGHT -> "audio/nav_vi/sharp_right.mp3"
        ManeuverType.UTURN -> "audio/nav_vi/uturn.mp3"
        ManeuverType.ROUNDABOUT -> "audio/nav_vi/roundabout.mp3"
        ManeuverType.ARRIVE -> "audio/nav_vi/arrived.mp3"
        ManeuverType.STRAIGHT -> "audio/nav_vi/straight.mp3"
    }

    /**
     * Transient may-duck focus lowers other audio instead of stopping it; the result is ignored,
     * so playback proceeds even if focus is denied.
     */
    private fun requestFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val req = focusRequest
                ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(navAudioAttr)
                    .build().also { focusRequest = it }
            am.requestAudioFocus(req)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
        }
    }

    private fun abandonFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Does nothing until requestFocus has built the request at least once.
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
        }
    }
}
