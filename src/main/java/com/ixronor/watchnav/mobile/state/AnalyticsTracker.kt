/*
 * Sends analytics events as fire-and-forget JSON POSTs. track takes the application context, then
 * builds a one-event payload on a background IO coroutine. The payload is keyed by the device id
 * from LicenseManager and posted with a short-timeout HTTP client. Failures at any step are
 * swallowed, so callers get neither a result nor an error.
 */
package com.ixronor.watchnav.mobile.state

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AnalyticsTracker {
    private const val MEASUREMENT_ID = "YOUR_MEASUREMENT_ID"
    private const val API_SECRET = "YOUR_API_SECRET"
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later track calls still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    fun track(
        context: Context,
        eventName: String,
        params: Map<String, Any> = emptyMap()
    ) {
        // The coroutine keeps the application context rather than the caller's context, which may
        // be an Activity.
        val appCtx = context.applicationContext
        scope.launch {
            runCatching {
                val clientId = LicenseManager.getDeviceId(appCtx)
                val appVersion = runCatching {
                    // Falls back to "1.0" when versionName is null or the package lookup throws.
                    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName ?: "1.0"
                }.getOrDefault("1.0")
                val eventObj = JSONObject().apply {
                    put("name", eventName)
                    put("params", JSONObject().apply {
                        put("engagement_time_msec", 100)
                        put("app_version", appVersion)
                        // Caller params are put last, so a key named app_version or
                        // engagement_time_msec replaces the default value.
                        params.forEach { (k, v) -> put(k, v) }
                    })
                }
                val body = JSONObject().apply {
                    put("client_id", clientId)
                    put("events", JSONArray().put(eventObj))
                }
                val url = "https://www.google-analytics.com/mp/collect" +
                    "?measurement_id=$MEASUREMENT_ID" +
                    "&api_secret=$API_SECRET"
                val req = Request.Builder()
                    .url(url)
                    .post(body.toString().toRequestBody(JSON_MEDIA))
                    .build()
                // The response is closed unread, and its status code is never checked.
                client.newCall(req).execute().close()
            }
        }
    }
}
