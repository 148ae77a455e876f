/*
 * Runs the phone's main screen: a route planner with origin and destination fields, a map, and
 * buttons that send start, simulate, stop and mute intents to NavigationForegroundService. Places
 * reach the planner from typed text, autocomplete rows, long presses on the map and shared text or
 * links. Each one sets customOriginPlace or destinationPlace, and previewRouteIfBothReady turns
 * them into a route stored in NavigationStateHolder. That holder also carries the map theme,
 * vehicle pose, last GPS fix and mute state, and the map is redrawn from it whenever a style
 * loads. The helpers that read mainMap do nothing until getMapAsync has delivered the map. An
 * update check downloads the newest APK named by a release feed and hands it to the installer.
 */
package com.ixronor.watchnav.mobile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.ixronor.watchnav.mobile.databinding.ActivityMainBinding
import com.ixronor.watchnav.mobile.model.ActiveRoute
import com.ixronor.watchnav.mobile.model.GeoPoint
import com.ixronor.watchnav.mobile.model.ResolvedPlace
import com.ixronor.watchnav.mobile.model.ResolvedRouteRequest
import com.ixronor.watchnav.mobile.net.GoogleMapsShareResolver
import com.ixronor.watchnav.mobile.net.OsrmRouter
import com.ixronor.watchnav.mobile.service.NavigationForegroundService
import com.ixronor.watchnav.mobile.state.AnalyticsTracker
import com.ixronor.watchnav.mobile.state.LicenseManager
import com.ixronor.watchnav.mobile.state.NavigationStateHolder
import com.ixronor.watchnav.mobile.state.RoadKnowledge
import com.ixronor.watchnav.mobile.ui.DarkNavyMapStyle
import com.ixronor.watchnav.shared.HazardType
import com.ixronor.watchnav.shared.ManeuverType
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.geometry.LatLng
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MainActivity : ComponentActivity() {

    companion object {
        /** Latest-release feed of the app (GitHub-style JSON: tag_name and an .apk asset). */
        const val UPDATE_FEED_URL = "https://api.github.com/repos/YOUR_GITHUB_OWNER/YOUR_REPO/releases/latest"
    }

    /**
     * Names the planner field that a typed search, an autocomplete pick or a map long press fills
     * in.
     */
    enum class EditingField { ORIGIN, DESTINATION }

    lateinit var binding: ActivityMainBinding
    /**
     * True only while setFieldText writes a field from code; the text watcher reads it during that
     * write.
     */
    var suppressAutocomplete = false
    /**
     * The field a map long press fills; starts as the destination.
     */
    var activeEditingField = EditingField.DESTINATION
    /**
     * Pending debounced autocomplete search; cancelled when a field is submitted from the keyboard
     * or a suggestion is picked.
     */
    var searchDebounceJob: Job? = null
    /**
     * Null until getMapAsync delivers the map; every reader checks for null first.
     */
    var mainMap: MapLibreMap? = null
    /**
     * Null means the origin falls back to GPS, as effectiveOriginPoint shows.
     */
    var customOriginPlace: ResolvedPlace? = null
    /**
     * Written only inside the class, through setDestinationPlace and clearDestination, which also
     * keep the field text and the pins in step.
     */
    var destinationPlace: ResolvedPlace? = null
        private set
    /**
     * Assigned in onCreate before any location read; fetchLiveGpsLocation reads fixes through it.
     */
    lateinit var fusedLocation: FusedLocationProviderClient

    // The navigation action waiting for the location permission, if any.
    private var actionAfterPermission: String? = null

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            // An empty result is a request superseded by one still open: keep waiting for that one.
            if (grants.isEmpty()) return@registerForActivityResult
            // Taken and cleared before the grant check, so a refused request drops the queued
            // action and the user must press the button again.
            val pending = actionAfterPermission
            actionAfterPermission = null
            // Only the location grants decide what follows; the notification permission is asked alongside.
            if (grants[Manifest.permission.ACCESS_FINE_LOCATION] != true &&
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] != true) return@registerForActivityResult
            // With a grant, a fresh fix is read in its own coroutine, and the queued action is
            // sent right away without waiting for that fix.
            lifecycleScope.launch { fetchLiveGpsAfterPermission() }
            if (pending != null) startNavService(pending)
        }

    /** Custom origin, else the last GPS fix, else the vehicle point. */
    val effectiveOriginPoint: GeoPoint
        get() = customOriginPlace?.point
            ?: NavigationStateHolder.lastGpsFix.value
            ?: NavigationStateHolder.vehiclePoint.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before the layout holding the MapView is inflated on the
        // next line.
        MapLibre.getInstance(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        // The MapView gets the saved state here and then each lifecycle call the activity
        // receives, forwarded in the overrides below.
        binding.mapView.onCreate(savedInstanceState)
        binding.mapView.getMapAsync { map ->
            mainMap = map
            // The first style is set here, because only now does the map exist.
            applyMapTheme()
            // The picked point goes to whichever field is active at that moment; returning true
            // consumes the long press.
            map.addOnMapLongClickListener { latLng ->
                lifecycleScope.launch {
                    resolveMapPickedPoint(this@MainActivity, GeoPoint(latLng.latitude, latLng.longitude), activeEditingField)
                }
                true
            }
            // Lets code outside the activity ask for a bitmap of the current map; cleared in
            // onDestroy so the shared holder stops reaching this map.
            NavigationStateHolder.mapSnapshotProvider = { onBitmap -> map.snapshot { onBitmap(it) } }
        }

        bindPlannerField(binding.etOrigin, EditingField.ORIGIN)
        bindPlannerField(binding.etDestination, EditingField.DESTINATION)
        binding.btnClearDest.setOnClickListener { clearDestination() }
        binding.btnStartRealGps.setOnClickListener { startWithLocation(NavigationForegroundService.ACTION_START_GPS) }
        binding.btnSimCurrentRoute.setOnClickListener { startNavService(NavigationForegroundService.ACTION_START_SIM) }
        binding.btnStopNav.setOnClickListener { startNavService(NavigationForegroundService.ACTION_STOP) }
        // Toggles: the action sent is chosen from the current mute state in the shared holder.
        binding.btnVoiceMute.setOnClickListener {
            startNavService(
                if (NavigationStateHolder.voiceMuted.value) NavigationForegroundService.ACTION_UNMUTE_VOICE
                else NavigationForegroundService.ACTION_MUTE_VOICE
            )
        }
        binding.statusRow.setOnClickListener { lifecycleScope.launch { refreshWatchAndUpdateStatus(this@MainActivity) } }
        binding.btnMapTheme.setOnClickListener {
            // The theme changes in shared state first; applyMapTheme then reads it back and loads
            // the matching style.
            NavigationStateHolder.cycleMapTheme()
            applyMapTheme()
        }
        binding.btnUpdateApp.setOnClickListener { checkForUpdate() }

        lifecycleScope.observeState(this)
        // Counted only on a fresh launch, not when the activity is recreated with saved state.
        if (savedInstanceState == null) AnalyticsTracker.track(this, "app_open")
        if (LicenseManager.needsActivationPopup(this)) ShowVipActivation(this).run()
        // Asked up front; a later start-GPS tap without permission asks again and queues its
        // action.
        if (!hasLocationPermission()) requestLocationPermission()
        // A share or view intent that launched the activity is handled here; later ones arrive
        // through onNewIntent.
        handleShareIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the launching one.
        setIntent(intent)
        handleShareIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        // Each return to the foreground refreshes the GPS fix and the pins.
        lifecycleScope.launch { refreshLiveGpsAndPins(this@MainActivity) }
    }

    override fun onPause() {
        // The map view is told before super on the way down and after super on the way up,
        // mirroring the activity's own order.
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        binding.mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Cleared first, so no snapshot request reaches a map that is being torn down.
        NavigationStateHolder.mapSnapshotProvider = null
        binding.mapView.onDestroy()
        super.onDestroy()
    }

    // ── Route planner ───────────────────────────────────────────────────────

    private fun bindPlannerField(field: EditText, which: EditingField) {
        // Typing goes through the autocomplete watcher; submitting from the keyboard is handled
        // below.
        field.addTextChangedListener(AutocompleteTextWatcher(which, this))
        field.setOnEditorActionListener { v, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            // Only search and done actions get here. Blank text still consumes the action but
            // starts nothing; otherwise the pending search is cancelled, the list hidden and the
            // raw text resolved for this field.
            val raw = v.text.toString().trim()
            if (raw.isNotEmpty()) {
                searchDebounceJob?.cancel()
                binding.suggestionsContainer.visibility = View.GONE
                lifecycleScope.launch { resolveManualFieldText(this@MainActivity, raw, which) }
            }
            // Returning true tells the editor the action was handled.
            true
        }
    }

    /**
     * Replaces all suggestion rows with one clickable row per place, in list order, and an empty
     * list hides the container. A place with a blank address shows only its name; otherwise the
     * row shows the name and the address on two lines.
     */
    fun renderSuggestions(places: List<ResolvedPlace>, field: EditingField) {
        val container = binding.suggestionsContainer
        container.removeAllViews()
        for (place in places) {
            val row = TextView(this).apply {
                text = if (place.address.isBlank()) place.name else "${place.name}\n${place.address}"
                // Padding values are in pixels.
                setPadding(12, 12, 12, 12)
                setOnClickListener { pickSuggestion(place, field) }
            }
            container.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        container.visibility = if (places.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Settles the field with the picked place, then previews a route and moves the camera to its
     * start.
     */
    private fun pickSuggestion(place: ResolvedPlace, field: EditingField) {
        searchDebounceJob?.cancel()
        binding.suggestionsContainer.visibility = View.GONE
        if (field == EditingField.ORIGIN) setOriginPlace(place) else setDestinationPlace(place)
        lifecycleScope.launch { previewRouteIfBothReady(true) }
    }

    private fun setFieldText(field: EditText, text: String) {
        // The watcher sees this change but starts no search.
        suppressAutocomplete = true
        field.setText(text)
        // Reset right after setText, so later keystrokes by the user search again.
        suppressAutocomplete = false
    }

    /**
     * Makes the place the custom origin, so routing and the origin pin stop using the GPS fix.
     */
    fun setOriginPlace(place: ResolvedPlace) {
        customOriginPlace = place
        setFieldText(binding.etOrigin, place.name)
        updateOriginAndDestPins()
    }

    fun setDestinationPlace(place: ResolvedPlace) {
        destinationPlace = place
        setFieldText(binding.etDestination, place.name)
        updateOriginAndDestPins()
    }

    private fun clearDestination() {
        destinationPlace = null
        setFieldText(binding.etDestination, "")
        binding.suggestionsContainer.visibility = View.GONE
        // Also removes the active route from shared state.
        NavigationStateHolder.setRoute(null)
        updateOriginAndDestPins()
    }

    suspend fun applyResolvedRouteRequest(request: ResolvedRouteRequest, fitCamera: Boolean) {
        // The origin is replaced only when the request carries one, with a default label when it
        // has no name; the destination is always replaced.
        request.origin?.let { setOriginPlace(ResolvedPlace(request.originName ?: "Điểm xuất phát", point = it)) }
        setDestinationPlace(ResolvedPlace(request.destinationName, point = request.destination))
        previewRouteIfBothReady(fitCamera)
    }

    /**
     * Only a destination is required, because effectiveOriginPoint always yields an origin. When
     * routing returns null, the previous active route stays in place and a toast is shown.
     */
    suspend fun previewRouteIfBothReady(fitCamera: Boolean) {
        val dest = destinationPlace ?: return
        val route = OsrmRouter.fetchRoute(effectiveOriginPoint, dest.point, dest.name)
        if (route == null) {
            Toast.makeText(this, "Không tìm được tuyến đường", Toast.LENGTH_SHORT).show()
            return
        }
        NavigationStateHolder.setRoute(route)
        // Centers on the first route point with north up when asked; an empty geometry skips the
        // move.
        if (fitCamera) route.geometry.firstOrNull()?.let { moveCamera(it, 0f) }
        // Enrichment runs in its own coroutine, so this function returns once the base route is
        // stored; it receives that coroutine's scope.
        lifecycleScope.launch { enrichPreviewRoute(this@MainActivity, route, this) }
    }

    private fun handleShareIntent(intent: Intent?) {
        // ACTION_SEND supplies text and ACTION_VIEW a data URI; any other action yields neither
        // and is ignored.
        val text = if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT) else null
        val data = if (intent?.action == Intent.ACTION_VIEW) intent.data else null
        if (text.isNullOrBlank() && data == null) return
        lifecycleScope.launch {
            val request = GoogleMapsShareResolver.resolveShareToRouteRequest(this@MainActivity, text, data)
            if (request != null) {
                applyResolvedRouteRequest(request, true)
            } else {
                Toast.makeText(this@MainActivity, "Không đọc được địa điểm được chia sẻ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── Location ────────────────────────────────────────────────────────────

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun requestLocationPermission() {
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Android 13+ shows the navigation notification only once POST_NOTIFICATIONS is granted.
        locationPermission.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) location + Manifest.permission.POST_NOTIFICATIONS else location
        )
    }

    /** Reads a fix and records it as the vehicle pose; [centerCamera] also moves the map to it. */
    suspend fun fetchLiveGpsLocation(centerCamera: Boolean) {
        // Without permission or without a fix, nothing changes and the camera stays where it is.
        if (!hasLocationPermission()) return
        val loc = fetchLiveLocation(fusedLocation) ?: return
        val point = GeoPoint(loc.latitude, loc.longitude)
        // Stored as a real fix; the fix's bearing turns both the pose and the camera.
        NavigationStateHolder.updateVehiclePose(point, loc.bearing, isRealFix = true)
        if (centerCamera) moveCamera(point, loc.bearing)
    }

    // ── Navigation service ──────────────────────────────────────────────────

    private fun startWithLocation(action: String) {
        // Only one action waits at a time, so a second call before the answer replaces the first.
        if (hasLocationPermission()) {
            startNavService(action)
        } else {
            actionAfterPermission = action
            requestLocationPermission()
        }
    }

    private fun startNavService(action: String) {
        val intent = Intent(this, NavigationForegroundService::class.java).setAction(action)
        // Start actions use startForegroundService, after which the service must call
        // startForeground promptly; the other actions use plain startService.
        if (action == NavigationForegroundService.ACTION_START_GPS || action == NavigationForegroundService.ACTION_START_SIM) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
    }

    // ── Map ─────────────────────────────────────────────────────────────────

    private fun applyMapTheme() {
        // There is nothing to style until the map exists.
        val map = mainMap ?: return
        val theme = NavigationStateHolder.mapTheme.value
        binding.btnMapTheme.text = theme.label
        // The theme chooses between a style URL and inline style JSON; both paths end in
        // onStyleLoaded.
        DarkNavyMapStyle.applyStyle(
            theme,
            setStyleUri = { uri -> map.setStyle(Style.Builder().fromUri(uri)) { onStyleLoaded(it) } },
            setStyleJson = { json -> map.setStyle(Style.Builder().fromJson(json)) { onStyleLoaded(it) } },
        )
    }

    private fun onStyleLoaded(style: Style) {
        DarkNavyMapStyle.cleanExtrusionsIfAny(style)
        // Loading a style drops the sources and layers added at runtime, so the route, pins and
        // puck are added again here from shared state.
        NavigationStateHolder.activeRoute.value?.let { drawRouteOnStyle(style, it) }
        updateOriginAndDestPins()
        updateCamerasAndPuck(NavigationStateHolder.vehiclePoint.value, NavigationStateHolder.vehicleBearing.value)
    }

    /**
     * Creates or refreshes a GeoJSON source and adds its layer once. The layer is looked up as
     * sourceId plus "-layer", so the factory must build a layer with that ID on that source, as
     * all five callers do. An empty feature list empties the source and clears what it drew.
     */
    private fun setFeatures(style: Style, sourceId: String, features: List<Feature>, layer: () -> Layer) {
        val collection = FeatureCollection.fromFeatures(features)
        val source = style.getSourceAs<GeoJsonSource>(sourceId)
        if (source != null) source.setGeoJson(collection) else style.addSource(GeoJsonSource(sourceId, collection))
        if (style.getLayer("$sourceId-layer") == null) style.addLayer(layer())
    }

    /**
     * GeoJSON takes longitude first, so lat and lon swap places here.
     */
    private fun GeoPoint.toPoint(): Point = Point.fromLngLat(lon, lat)

    /** Draws the route line, its speed-limited segments and its POIs (route, road window and offline data). */
    fun drawRouteOnStyle(style: Style, route: ActiveRoute) {
        val line = Feature.fromGeometry(LineString.fromLngLats(route.geometry.map { it.toPoint() }))
        // Layers stack in the order they are first added to a style, so a route present at style
        // load lies under the pins and the puck.
        setFeatures(style, "route-line", listOf(line)) {
            LineLayer("route-line-layer", "route-line").withProperties(PropertyFactory.lineColor("#1A73E8"), PropertyFactory.lineWidth(7f))
        }
        // A LineString needs at least two positions, so shorter segments are dropped; each kept
        // segment carries its limit as the maxspeed property.
        val segments = RoadKnowledge.mergedSegments(route).filter { it.points.size >= 2 }.map { seg ->
            Feature.fromGeometry(LineString.fromLngLats(seg.points.map { it.toPoint() })).apply { addNumberProperty("maxspeed", seg.maxSpeedKmh) }
        }
        setFeatures(style, "speed-segments", segments) {
            LineLayer("speed-segments-layer", "speed-segments").withProperties(PropertyFactory.lineColor("#F59E0B"), PropertyFactory.lineWidth(3f))
        }
        // Each POI becomes one point that carries its type name.
        val pois = RoadKnowledge.mergedPois(route).map { poi ->
            Feature.fromGeometry(poi.point.toPoint()).apply { addStringProperty("type", poi.type.name) }
        }
        setFeatures(style, "route-pois", pois) {
            CircleLayer("route-pois-layer", "route-pois").withProperties(PropertyFactory.circleColor("#D32F2F"), PropertyFactory.circleRadius(6f))
        }
    }

    fun updateOriginAndDestPins() {
        val style = mainMap?.style ?: return
        // Unlike effectiveOriginPoint, the origin pin never falls back to the vehicle point. With
        // no custom origin and no GPS fix only the destination pin shows, and with no destination
        // either the pin source is emptied.
        val origin = customOriginPlace?.point ?: NavigationStateHolder.lastGpsFix.value
        val pins = listOfNotNull(origin, destinationPlace?.point).map { Feature.fromGeometry(it.toPoint()) }
        setFeatures(style, "pins", pins) {
            CircleLayer("pins-layer", "pins").withProperties(PropertyFactory.circleColor("#0F9D58"), PropertyFactory.circleRadius(8f))
        }
    }

    private fun moveCamera(point: GeoPoint, bearing: Float) {
        // Jumps without animation to a fixed zoom of 16 with the given bearing; does nothing
        // before the map exists.
        mainMap?.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(LatLng(point.lat, point.lon)).zoom(16.0).bearing(bearing.toDouble()).build()
            )
        )
    }

    fun updateCamerasAndPuck(point: GeoPoint, bearing: Float) {
        // The camera follows even before a style has loaded; the puck is drawn only once one has.
        moveCamera(point, bearing)
        val style = mainMap?.style ?: return
        setFeatures(style, "puck", listOf(Feature.fromGeometry(point.toPoint()))) {
            CircleLayer("puck-layer", "puck").withProperties(PropertyFactory.circleColor("#1A73E8"), PropertyFactory.circleRadius(9f))
        }
    }

    // ── Status, licence and update ──────────────────────────────────────────

    fun updateStatusChipText(name: String?) {
        // A null name means no watch is connected.
        binding.tvWatchStatus.text = if (name != null) "⌚ $name" else "⌚ Chưa kết nối đồng hồ"
    }

    /**
     * Shows the device ID and a key field; only a key that LicenseManager.activateKey accepts
     * closes the dialog.
     */
    fun showVipActivationDialog() {
        val keyField = EditText(this).apply { hint = "Mã kích hoạt VIP" }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            addView(TextView(context).apply { text = "Mã thiết bị: ${LicenseManager.getDeviceId(this@MainActivity)}" })
            addView(keyField)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Kích hoạt VIP")
            .setView(content)
            .setCancelable(false)
            .setPositiveButton("Kích hoạt", null)
            .create()
        // Together with setCancelable(false), neither the back key nor a tap outside closes the
        // dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // Set after show() so a wrong key leaves the dialog up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (LicenseManager.activateKey(this, keyField.text.toString())) {
                dialog.dismiss()
            } else {
                Toast.makeText(this, "Mã kích hoạt không hợp lệ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Built on first use, so a launch that never checks for updates never creates it.
     */
    private val updateClient by lazy {
        OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /**
     * Blocking call, so callers run it on Dispatchers.IO. A non-2xx status and a missing body both
     * throw IOException, and use closes the response on every path.
     */
    private fun httpGetBytes(url: String): ByteArray =
        updateClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.bytes() ?: throw IOException("Phản hồi rỗng")
        }

    /** True when [remote] has a higher version part than [current] at the first place they differ. */
    private fun isNewerVersion(remote: String, current: String): Boolean {
        val digits = Regex("""\d+""")
        val r = digits.findAll(remote).map(RemoteVersionPartParser).toList()
        val c = digits.findAll(current).map(CurrentVersionPartParser).toList()
        // Missing parts count as 0. Parts [1, 10] against [1, 9] first differ at index 1 by 1,
        // giving true; [1, 0] against [1] never differ, so they give false, as equal versions do.
        for (i in 0 until maxOf(r.size, c.size)) {
            val diff = r.getOrElse(i) { 0 } - c.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    private fun checkForUpdate() {
        // Disabled for the whole check; the finally block runs on every exit, including the
        // up-to-date return and any error.
        binding.btnUpdateApp.isEnabled = false
        lifecycleScope.launch {
            try {
                // A missing versionName is compared as "0".
                val currentVer = packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
                // The download and JSON parse run off the main thread; only the parsed object
                // comes back here.
                val release = withContext(Dispatchers.IO) { JSONObject(String(httpGetBytes(UPDATE_FEED_URL))) }
                // getString throws when tag_name is absent, and the catch below reports it.
                val tag = release.getString("tag_name")
                if (!isNewerVersion(tag, currentVer)) {
                    UpToDateToast(this@MainActivity, currentVer).run()
                    return@launch
                }
                ShowDownloadingProgress(this@MainActivity, tag).run()
                val assets = release.optJSONArray("assets")
                // The first asset whose name ends in .apk wins; no assets array or no match throws
                // and ends in the error path.
                val apkUrl = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
                    .firstOrNull { it.optString("name").endsWith(".apk") }
                    ?.optString("browser_download_url")
                    ?: throw IOException("Không có tệp APK trong bản $tag")
                val apk = withContext(Dispatchers.IO) {
                    // Each download overwrites the same file under cacheDir/updates, and mkdirs
                    // creates the folder on first use.
                    File(cacheDir, "updates").apply { mkdirs() }.resolve("update.apk").apply { writeBytes(httpGetBytes(apkUrl)) }
                }
                // The authority must match the FileProvider declared for this package, and the
                // file must lie in a path that provider shares.
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", apk)
                LaunchInstaller(this@MainActivity, uri).run()
            } catch (e: Exception) {
                ShowUpdateError(this@MainActivity, e).run()
            } finally {
                ResetUpdateButton(this@MainActivity).run()
            }
        }
    }

    // ── Symbols ─────────────────────────────────────────────────────────────

    fun maneuverSymbol(maneuver: ManeuverType): String = NavigationForegroundService.maneuverArrow(maneuver)

    /**
     * The when has no else branch, so a new HazardType value fails to compile until it gets one.
     * Four types have their own icon and the other four share the warning icon.
     */
    fun hazardDrawable(hazard: HazardType): Int = when (hazard) {
        HazardType.RED_LIGHT_CAMERA -> R.drawable.ic_hazard_red_light_camera
        HazardType.SPEED_CAMERA -> R.drawable.ic_hazard_speed_camera
        HazardType.TRAFFIC_LIGHT -> R.drawable.ic_hazard_traffic_light
        HazardType.WAZE_POLICE -> R.drawable.ic_hazard_police
        HazardType.NONE, HazardType.WAZE_HAZARD, HazardType.OVERSPEED, HazardType.OFF_ROUTE -> R.drawable.ic_hazard_warning
    }
}
