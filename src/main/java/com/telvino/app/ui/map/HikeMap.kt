/*
 * Shows tracks, markers and photos on an osmdroid MapView inside Compose, and turns taps, long
 * presses and marker drags into track point indices for the caller. One MapView and its helper
 * objects live as long as the composition. Overlays are rebuilt only when their remember keys
 * change, while the AndroidView update block reassembles the whole overlay list, in a fixed
 * stacking order, on every recomposition. Callbacks pass through rememberUpdatedState so listeners
 * created once still reach the latest lambdas. The analysis helpers shift per-day indices onto the
 * whole track.
 */
package com.telvino.app.ui.map

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.gpx.TrackGeometry
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.gpximport.resolveSelectedLayer
import com.telvino.app.ui.components.ProfileColorRange
import com.telvino.app.ui.components.ProfilePause
import com.telvino.app.ui.components.formatGroupedInt
import com.telvino.app.ui.components.formatKm1
import java.io.File
import kotlin.math.roundToInt
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.milestones.MilestoneBitmapDisplayer
import org.osmdroid.views.overlay.milestones.MilestoneManager
import org.osmdroid.views.overlay.milestones.MilestonePixelDistanceLister

/** Outside any placement mode, every map interaction is active. */
val DEFAULT_OVERLAY_RULES = PlacementModeOverlayRules(
    trackTapOverlayEnabled = true,
    photoMarkersInteractive = true,
    telvinoMarkersDraggable = true,
    cursorDraggable = true,
    cursorBubbleReopens = true,
)

private fun TrackPoint.geo() = GeoPoint(latitude, longitude)

/**
 * Carte osmdroid partagée par la planification et le journal : le tracé [track] (ou les
 * [coloredTracks], ou la coloration d'[analysis]), départ et arrivée, les telvinos (déplaçables
 * quand [onTelvinoDragEnd] est donné ; un appui sur le tracé en ajoute un par [onAddTelvino]),
 * les photos regroupées, le marqueur de placement d'une photo ([placementIndex]), le curseur
 * (appui long) et sa bulle, le recentrage, le choix du fond et l'attribution, tenus au-dessus
 * de [sheetTopPx] (bord haut de la feuille, en px dans la fenêtre).
 */
@Composable
fun HikeMap(
    track: HikeTrack?,
    modifier: Modifier = Modifier,
    selectedLayer: MapLayer = MapLayer.HIKING,
    onSelectLayer: (MapLayer) -> Unit = {},
    nonFreeFeaturesDisabled: Boolean = false,
    sheetTopPx: Int? = null,
    seriesBreaks: Set<Int> = emptySet(),
    telvinoPoints: List<TelvinoPoint> = emptyList(),
    onAddTelvino: ((Int) -> Unit)? = null,
    onTelvinoDrag: (String, Int) -> Unit = { _, _ -> },
    onTelvinoDragEnd: ((String, Int) -> Unit)? = null,
    coloredTracks: List<ColoredTrack> = emptyList(),
    analysis: AnalysisMapData? = null,
    photos: List<LoggedTrackPhotoEntity> = emptyList(),
    onPhotoClick: (File) -> Unit = {},
    placementIndex: Int? = null,
    onPlacementDragged: (Int) -> Unit = {},
    overlayRules: PlacementModeOverlayRules = DEFAULT_OVERLAY_RULES,
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()
    // The MapView is created once, so every overlay keyed on mapView stays with the same view;
    // createMapView also sets osmdroid's global configuration first.
    val mapView = remember { createMapView(context) }
    val copyright = remember { WrappingCopyrightOverlay(context) }
    val dragState = remember { CursorDragState() }
    // One info window serves both the cursor and photo clusters; its callbacks are reassigned on
    // every recomposition below.
    val bubble = remember(mapView) { CursorInfoWindow(mapView) }
    val distanceCache = remember { TrackDistanceCache() }
    val iconCache = remember { PhotoMarkerIconCache() }
    val activeCluster = remember { ActiveClusterState() }
    // mapGestureTick is handed to HikeMapListener and is a key of the cluster computation, so each
    // change regroups photo markers with the current projection.
    val mapGestureTick = remember { mutableIntStateOf(0) }
    // Keyed on the track: a new track drops the cursor, whose index referred to the old points.
    var cursorIndex by remember(track) { mutableStateOf<Int?>(null) }
    // The map's top and height in root pixels, used to keep the attribution and the buttons above
    // the sheet.
    var mapTopPx by remember { mutableIntStateOf(0) }
    var mapHeightPx by remember { mutableIntStateOf(0) }
    val points = track?.points.orEmpty()
    // Listeners created once inside remember blocks read these, so they call the latest callbacks
    // and rules without rebuilding the markers.
    val latestAddTelvino by rememberUpdatedState(onAddTelvino)
    val latestTelvinoDrag by rememberUpdatedState(onTelvinoDrag)
    val latestTelvinoDragEnd by rememberUpdatedState(onTelvinoDragEnd)
    val latestPlacementDragged by rememberUpdatedState(onPlacementDragged)
    val latestRules by rememberUpdatedState(overlayRules)

    val lifecycleOwner = LocalLifecycleOwner.current
    // The MapView is resumed and paused with the host lifecycle; the effect result receives the
    // owner, the observer and the view.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer, mapView)
    }
    // One map listener per MapView; the effect result receives the view and that listener.
    DisposableEffect(mapView) {
        val listener = HikeMapListener(scope, mapGestureTick)
        mapView.addMapListener(listener)
        MapListenerDisposable(mapView, listener)
    }

    // Called on every recomposition with the current series breaks, before openBubble asks the
    // cache for distances and elevation availability.
    distanceCache.bind(seriesBreaks, TrackStatsParameters.DEFAULT)
    /** The bubble photos: a photo file is relative to the app's files directory. */
    fun photoBubble(group: List<LoggedTrackPhotoEntity>) = CursorBubbleContent(
        text = "",
        photoFiles = group.map { File(context.filesDir, it.filePath) },
        photoAdjustments = group.map { it.adjustments },
        photoCaptions = group.map { it.caption.orEmpty() },
        photoPointIndices = group.mapNotNull { it.positionPointIndex }.takeIf { it.size == group.size }.orEmpty(),
    )
    // Opens the bubble at a track point with its distance and, when known, its elevation. An
    // explicit content, as from a clicked cluster, supplies the photos; otherwise the photos near
    // that point are used. An index outside the points does nothing.
    fun openBubble(index: Int, content: CursorBubbleContent? = null) {
        val point = points.getOrNull(index) ?: return
        // The cursor's bubble shows the photos whose markers lie near it.
        val at = mapView.projection.toPixels(point.geo(), null)
        // A photo counts as near when its projected marker falls inside a 40 dp halo around the
        // point, checked in screen pixels, so the result depends on the current zoom.
        val near = photos.filter { it.shownOnMap && it.latitude != null && it.longitude != null }.filter {
            val marker = mapView.projection.toPixels(GeoPoint(it.latitude!!, it.longitude!!), null)
            isWithinPlacementHalo(at.x.toFloat(), at.y.toFloat(), marker.x, marker.y, 40f * density)
        }
        // The cache's metre value for this index is divided by 1000 for formatKm1, so 12345 m is
        // passed as 12.345.
        val km = formatKm1(distanceCache.distancesFor(points)[index] / 1000.0)
        // Elevation appears only when this point has one and the cache reports elevation for the
        // track; otherwise the distance-only format is used. 1234.6 m rounds to 1235 before
        // grouping.
        val text = point.elevationMeters?.takeIf { distanceCache.elevationAvailableFor(points) }?.let {
            context.getString(R.string.map_cursor_bubble_distance_altitude_format, km, it.roundToInt().formatGroupedInt())
        } ?: context.getString(R.string.map_cursor_bubble_distance_km_format, km)
        // The content's text is always replaced, so a cluster bubble also shows the distance; the
        // bubble is offset 16 dp upward from the point.
        bubble.open((content ?: photoBubble(near)).copy(text = text), point.geo(), 0, -(16 * density).roundToInt())
    }
    // Reassigned on every recomposition, so the bubble always calls this composition's callbacks.
    bubble.onPhotoClick = onPhotoClick
    // Closing clears both the cursor and the active cluster, so the next cursor change opens a
    // plain cursor bubble.
    bubble.onCloseClick = {
        cursorIndex = null
        activeCluster.photoIds = null
        bubble.close()
    }
    // A carousel swipe moves the cursor to the index it reports; the active cluster stays set, so
    // the cursor effect does not replace the cluster's bubble.
    bubble.onCarouselPhotoChanged = { cursorIndex = it }

    // Remembered per map and tracks, so this lambda is also the key of the effect that runs it: a
    // new track is fitted once, and the recentre button reuses it. It fits the main track, or all
    // coloured tracks when there is none, and skips a single point. Before the first layout the
    // view has no width, so the zoom waits for that layout.
    val fitTrack = remember(mapView, track, coloredTracks) {
        {
            val all = (points.ifEmpty { coloredTracks.flatMap { it.track.points } }).map { it.geo() }
            if (all.size > 1) {
                val box = BoundingBox.fromGeoPointsSafe(all)
                // 48 dp of padding keeps the track's ends off the screen edges.
                val pad = (48 * density).roundToInt()
                if (mapView.width > 0) mapView.zoomToBoundingBox(box, false, pad)
                else mapView.addOnFirstLayoutListener { _, _, _, _, _ -> mapView.zoomToBoundingBox(box, false, pad) }
            }
        }
    }
    LaunchedEffect(fitTrack) { fitTrack() }
    LaunchedEffect(cursorIndex) {
        // A photo cluster opens its own bubble.
        val index = cursorIndex
        if (index == null) bubble.close() else if (activeCluster.photoIds == null) openBubble(index)
    }

    // Rebuilt only when the map, track, coloured tracks or analysis change. A tap adds a telvino
    // at the nearest track point only when a callback exists, the rules allow it and no drag is
    // running. The tap is reported consumed whenever a callback exists, even when the rules
    // blocked the add.
    val trackOverlays = remember(mapView, track, coloredTracks, analysis) {
        buildTrackOverlays(mapView, points, coloredTracks, analysis) { tapped ->
            val add = latestAddTelvino
            if (add != null && latestRules.trackTapOverlayEnabled && !dragState.isDragging) {
                add(TrackGeometry.nearestPointIndex(points, tapped.latitude, tapped.longitude))
            }
            add != null
        }
    }
    // Built only with an analysis: each pause becomes its start point paired with its length in
    // whole minutes, so 300 s reads 5 and 330 s rounds up to 6. Pauses whose start index lies
    // beyond the points are dropped.
    val pauseLabels = remember(analysis, track) {
        analysis?.let { data ->
            val labels = data.trackPauses().mapNotNull { pause ->
                points.getOrNull(pause.startIndex)?.geo()?.to(
                    context.getString(R.string.journal_analysis_pause_minutes, (pause.seconds / 60).roundToInt().toString()),
                )
            }
            AnalysisPauseLabelsOverlay(labels, density)
        }
    }
    // A long press moves the cursor to the nearest track point and clears the active cluster, so a
    // plain cursor bubble opens. It is ignored with no points or during a drag, and single taps
    // are never consumed here.
    val eventsOverlay = remember(mapView, track) {
        MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
            override fun longPressHelper(p: GeoPoint?): Boolean {
                if (p == null || points.isEmpty() || dragState.isDragging) return false
                activeCluster.photoIds = null
                cursorIndex = TrackGeometry.nearestPointIndex(points, p.latitude, p.longitude)
                return true
            }
        })
    }
    // Telvino markers by id are reused across updates, so a marker being dragged is not replaced;
    // a new track starts a new map.
    val telvinoMarkers = remember(mapView, track) { mutableMapOf<String, Marker>() }
    // Id of the telvino being dragged; the update block leaves that marker's position to osmdroid.
    var draggedTelvinoId by remember { mutableStateOf<String?>(null) }
    // Keyed on the track like the other markers: its listeners read the track's points and cursor.
    val cursorMarker = remember(mapView, track) {
        // A click reopens the cursor's bubble only when the rules allow it, and the click is
        // always consumed. While dragged, the bubble follows the nearest track point. isDragging
        // blocks track taps and long presses, and on release the cursor index is set, so the
        // update places the marker exactly on that point.
        CursorDragMarker(mapView).apply {
            icon = tintedMarkerIcon(context, R.drawable.ic_marker_cursor, R.color.marker_cursor)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setOnMarkerClickListener { _, _ ->
                if (latestRules.cursorBubbleReopens) cursorIndex?.let { openBubble(it) }
                true
            }
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDragStart(marker: Marker) {
                    dragState.isDragging = true
                }

                override fun onMarkerDrag(marker: Marker) {
                    openBubble(TrackGeometry.nearestPointIndex(points, marker.position.latitude, marker.position.longitude))
                }

                override fun onMarkerDragEnd(marker: Marker) {
                    dragState.isDragging = false
                    activeCluster.photoIds = null
                    cursorIndex = TrackGeometry.nearestPointIndex(points, marker.position.latitude, marker.position.longitude)
                }
            })
        }
    }
    // Drag logic lives in PhotoPlacementDragController, which shares dragState with the rest of
    // the map, so track taps and long presses are held off while it holds the drag.
    val placementMarker = remember(mapView, track) {
        val controller = PhotoPlacementDragController(points, dragState) { latestPlacementDragged(it) }
        PhotoPlacementHitMarker(mapView, 32f * density).apply {
            icon = photoMarkerIcon(context, null)
            isDraggable = true
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDragStart(marker: Marker) = controller.onDragStart()
                override fun onMarkerDrag(marker: Marker) {
                    controller.onDrag(marker.position.latitude, marker.position.longitude)
                }

                override fun onMarkerDragEnd(marker: Marker) {
                    val index = controller.onDragEnd(marker.position.latitude, marker.position.longitude)
                    // The marker is moved onto the track point whose index onDragEnd returns, so a
                    // released marker rests on the track.
                    marker.position = points[index].geo()
                }
            })
        }
    }
    // Regrouped when the photos change, after a map gesture bumps the tick, or when the view width
    // changes, which is 0 before the first layout.
    val clusters = remember(photos, mapGestureTick.intValue, mapView.width) { clusterPhotos(mapView, photos, 40f * density) }

    Box(
        modifier.onGloballyPositioned {
            // The sheet's top is measured in the same root space, so sheetTopPx minus mapTopPx is
            // the height of the map left visible.
            mapTopPx = it.positionInRoot().y.roundToInt()
            mapHeightPx = it.size.height
        },
    ) {
        AndroidView(factory = { mapView }, update = { map ->
            // Setting a source clears the tile cache, so only a change is applied.
            if (map.tileProvider.tileSource != selectedLayer.tileSource) map.setTileSource(selectedLayer.tileSource)
            val overlays = mutableListOf<Overlay>(eventsOverlay)
            overlays += trackOverlays
            telvinoMarkers.keys.retainAll(telvinoPoints.map { it.id }.toSet())
            telvinoPoints.filter { it.trackPointIndex in points.indices }.forEach { telvino ->
                val marker = telvinoMarkers.getOrPut(telvino.id) {
                    // Created once per telvino id; ids no longer listed were dropped by retainAll,
                    // and telvinos whose index lies outside the points are skipped. The marker
                    // sets draggedTelvinoId on drag start and clears it on release.
                    telvinoMarker(map, points, telvino.id, { draggedTelvinoId = it }, { id, index -> latestTelvinoDrag(id, index) }) { id, index ->
                        latestTelvinoDragEnd?.invoke(id, index)
                    }
                }
                // Dragging needs both a drag-end callback and rules that allow it; the flag is
                // reapplied on every update, so entering a placement mode locks existing markers.
                marker.isDraggable = onTelvinoDragEnd != null && overlayRules.telvinoMarkersDraggable
                // osmdroid moves the dragged marker itself.
                if (telvino.id != draggedTelvinoId) marker.position = points[telvino.trackPointIndex].geo()
                overlays += marker
            }
            clusters.forEach { cluster ->
                overlays += Marker(map).apply {
                    // Cluster markers are new objects on every update, placed on the first grouped
                    // photo's location.
                    position = cluster.position
                    // badgeText gives no badge for one photo, the count for 2 to 99, and the
                    // overflow string above that; icons are fetched through iconCache by that
                    // text.
                    icon = iconCache.get(context, badgeText(context, cluster.photos.size))
                    setOnMarkerClickListener { _, _ ->
                        if (overlayRules.photoMarkersInteractive) {
                            // The photo ids are recorded first, so the cursor effect triggered by
                            // the new cursorIndex does not open a second bubble.
                            activeCluster.photoIds = cluster.photos.map { it.id }.toSet()
                            val indices = cluster.photos.mapNotNull { it.positionPointIndex }
                            // Anchored on the first photo that has a track index; if none has one,
                            // on the track point nearest the marker.
                            val anchor = indices.firstOrNull() ?: TrackGeometry.nearestPointIndex(points, position.latitude, position.longitude)
                            cursorIndex = anchor
                            openBubble(
                                anchor,
                                photoBubble(cluster.photos),
                            )
                        }
                        // The click is consumed only while photo markers are interactive;
                        // otherwise it passes through to the map.
                        overlayRules.photoMarkersInteractive
                    }
                }
            }
            if (placementIndex != null && placementIndex in points.indices) {
                // During a drag osmdroid moves the marker, so its position is only reset from
                // placementIndex when no drag is running.
                if (!dragState.isDragging) placementMarker.position = points[placementIndex].geo()
                overlays += placementMarker
            }
            cursorIndex?.takeIf { it in points.indices }?.let { index ->
                cursorMarker.position = points[index].geo()
                // The cursor shows only when its index lies on the current points; its
                // draggability follows the rules on every update.
                cursorMarker.isDraggable = overlayRules.cursorDraggable
                overlays += cursorMarker
            }
            pauseLabels?.let { overlays += it }
            val visibleBottom = sheetTopPx?.let { (it - mapTopPx).coerceIn(0, mapHeightPx) } ?: mapHeightPx
            copyright.setOffset((8 * density).roundToInt(), visibleBottom - (30 * density).roundToInt())
            overlays += copyright
            map.overlays.clear()
            map.overlays.addAll(overlays)
            map.invalidate()
        })
        // Height hidden under the sheet, in px: with the map top at 100, a height of 1800 and the
        // sheet top at 1500, 1800 − 1400 leaves 400 hidden. The buttons rise by that amount
        // converted to dp, plus 36 dp, and the attribution likewise sits 30 dp above the visible
        // bottom of 1400. Without a sheet nothing is hidden.
        val hiddenBottom = sheetTopPx?.let { (mapHeightPx - (it - mapTopPx)).coerceAtLeast(0) } ?: 0
        var layerMenuOpen by remember { mutableStateOf(false) }
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = (hiddenBottom / density).dp + 36.dp),
        ) {
            SmallFloatingActionButton(onClick = { layerMenuOpen = true }) {
                Icon(Icons.Default.Layers, stringResource(R.string.map_controls_layer_picker_description))
                DropdownMenu(expanded = layerMenuOpen, onDismissRequest = { layerMenuOpen = false }) {
                    // A layer that resolveSelectedLayer would swap for another when non-free
                    // features are disabled is listed but disabled.
                    MapLayer.entries.forEach { layer ->
                        DropdownMenuItem(
                            text = { Text(stringResource(layer.labelRes)) },
                            enabled = resolveSelectedLayer(layer, nonFreeFeaturesDisabled) == layer,
                            onClick = {
                                layerMenuOpen = false
                                onSelectLayer(layer)
                            },
                        )
                    }
                }
            }
            // Refits the track with the same lambda that the first fit used.
            SmallFloatingActionButton(onClick = { fitTrack() }, modifier = Modifier.padding(top = 8.dp)) {
                HikeMapParts.myLocationIcon()
            }
        }
    }
}

/**
 * Sets osmdroid's process-wide configuration before building the view: the package name as user
 * agent and the tile cache under cacheDir/osmdroid/tiles. Zoom buttons are hidden in favour of
 * multi-touch zoom, zooming out stops at 3, and the view starts at zoom 6 on a fixed centre until
 * fitTrack runs.
 */
private fun createMapView(context: Context): MapView {
    Configuration.getInstance().apply {
        userAgentValue = context.packageName
        osmdroidBasePath = File(context.cacheDir, "osmdroid")
        osmdroidTileCache = File(osmdroidBasePath, "tiles")
    }
    return MapView(context).apply {
        setMultiTouchControls(true)
        setTilesScaledToDpi(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        minZoomLevel = 3.0
        controller.setZoom(6.0)
        controller.setCenter(GeoPoint(46.5, 2.5))
    }
}

/**
 * No badge for zero or one photo; 100 or more photos use the overflow string instead of three
 * digits.
 */
private fun badgeText(context: Context, count: Int): String? = when {
    count <= 1 -> null
    count > 99 -> context.getString(R.string.map_cluster_badge_overflow_text)
    else -> count.toString()
}

/**
 * A telvino marker anchored at its bottom centre; its clicks are swallowed. Drag events report the
 * id captured here and the nearest track point to the marker's current position; start and end set
 * and clear the dragged id.
 */
private fun telvinoMarker(
    mapView: MapView,
    points: List<TrackPoint>,
    id: String,
    onDragging: (String?) -> Unit,
    onDrag: (String, Int) -> Unit,
    onDragEnd: (String, Int) -> Unit,
): Marker = Marker(mapView).apply {
    this.id = id
    icon = tintedMarkerIcon(mapView.context, R.drawable.ic_marker_telvino, R.color.marker_telvino)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    setOnMarkerClickListener { _, _ -> true }
    setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
        override fun onMarkerDragStart(marker: Marker) = onDragging(id)
        override fun onMarkerDrag(marker: Marker) = onDrag(id, marker.nearestIndex())
        override fun onMarkerDragEnd(marker: Marker) {
            onDragging(null)
            onDragEnd(id, marker.nearestIndex())
        }

        private fun Marker.nearestIndex(): Int =
            TrackGeometry.nearestPointIndex(points, position.latitude, position.longitude)
    })
}

/**
 * Draws one track as two polylines over the same points: a wider outline carrying direction
 * arrows, under the coloured line. Both send taps to onTap with the tapped position, and onTap's
 * result decides whether the tap is consumed.
 */
private fun trackPolylines(
    mapView: MapView,
    points: List<TrackPoint>,
    color: Int,
    arrowRes: Int,
    onTap: (GeoPoint) -> Boolean,
): List<Polyline> {
    val density = mapView.resources.displayMetrics.density
    val geo = points.map { it.geo() }
    val outline = Polyline(mapView).apply {
        setPoints(geo)
        outlinePaint.color = ContextCompat.getColor(mapView.context, R.color.track_line_outline)
        // The outline is 9 dp against the line's 5 dp, so 2 dp of outline shows on each side;
        // arrows start 60 dp along the line, repeat every 120 dp, turn with it, and are centred on
        // it.
        outlinePaint.strokeWidth = 9f * density
        val arrow = BitmapFactory.decodeResource(mapView.resources, arrowRes)
        // osmdroid clears this list when the map detaches, so it must be mutable.
        setMilestoneManagers(
            arrayListOf(
                MilestoneManager(
                    MilestonePixelDistanceLister(60.0 * density, 120.0 * density),
                    MilestoneBitmapDisplayer(0.0, true, arrow, arrow.width / 2, arrow.height / 2),
                ),
            ),
        )
    }
    val line = Polyline(mapView).apply {
        setPoints(geo)
        outlinePaint.color = color
        outlinePaint.strokeWidth = 5f * density
    }
    listOf(outline, line).forEach { it.setOnClickListener { _, _, position -> onTap(position) } }
    return listOf(outline, line)
}

/**
 * Coloured tracks come first and ignore taps. The main track follows only with at least two
 * points: in its own colour without analysis, or as a transparent base under one polyline per
 * analysed colour range. Start and finish markers go last, on top.
 */
private fun buildTrackOverlays(
    mapView: MapView,
    points: List<TrackPoint>,
    coloredTracks: List<ColoredTrack>,
    analysis: AnalysisMapData?,
    onTap: (GeoPoint) -> Boolean,
): List<Overlay> {
    val context = mapView.context
    val overlays = mutableListOf<Overlay>()
    coloredTracks.forEach {
        overlays += trackPolylines(mapView, it.track.points, it.color.toArgb(), R.drawable.ic_track_arrow_neutral) { false }
    }
    if (points.size < 2) return overlays
    if (analysis == null) {
        overlays += trackPolylines(mapView, points, ContextCompat.getColor(context, R.color.track_line), R.drawable.ic_track_arrow, onTap)
    } else {
        // The transparent base keeps its outline, neutral arrows and tap handling beneath the
        // coloured ranges.
        overlays += trackPolylines(mapView, points, Color.TRANSPARENT, R.drawable.ic_track_arrow_neutral, onTap)
        analysis.colorRanges().forEach { range ->
            val from = range.startIndex.coerceIn(points.indices)
            val to = range.endIndex.coerceIn(points.indices)
            overlays += Polyline(mapView).apply {
                setPoints(points.subList(from, to + 1).map { it.geo() })
                outlinePaint.color = range.color.toArgb()
                outlinePaint.strokeWidth = 5f * context.resources.displayMetrics.density
            }
        }
    }
    val start = points.first().geo()
    val finish = points.last().geo()
    fun marker(icon: Int, color: Int, at: GeoPoint) = Marker(mapView).apply {
        this.icon = tintedMarkerIcon(context, icon, color)
        position = at
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        setOnMarkerClickListener { _, _ -> true }
    }
    // A loop (ends closer than 50 m) gets one combined marker.
    overlays += if (start.distanceToAsDouble(finish) < 50.0) {
        listOf(marker(R.drawable.ic_marker_start_finish, R.color.marker_start, start))
    } else {
        listOf(marker(R.drawable.ic_marker_start, R.color.marker_start, start), marker(R.drawable.ic_marker_finish, R.color.marker_finish, finish))
    }
    return overlays
}

/** The analysed segments' colours, indexed on the whole track (days end to end). */
internal fun AnalysisMapData.colorRanges(): List<ProfileColorRange> {
    // offsets gives each day's first whole-track index: day counts [100, 80, 120] give [0, 100,
    // 180, 300], so segment 5..9 of the day at index 1 becomes 105..109.
    val offsets = dayPointCounts.runningFold(0, Int::plus)
    return daySegments.flatMapIndexed { day, segments ->
        segments.map { segment ->
            val classIndex = when (coloring) {
                AnalysisColoring.PACE -> segment.paceClass
                AnalysisColoring.SLOPE -> segment.slopeClass
                AnalysisColoring.SPEED -> segment.speedClass
            }
            ProfileColorRange(offsets[day] + segment.startIndex, offsets[day] + segment.endIndex, AnalysisColors.colorFor(coloring, classIndex))
        }
    }
}

/** The analysed pauses, indexed on the whole track. */
internal fun AnalysisMapData.trackPauses(): List<ProfilePause> {
    // The same day offsets as colorRanges; each pause keeps its length in seconds.
    val offsets = dayPointCounts.runningFold(0, Int::plus)
    return dayPauses.flatMapIndexed { day, pauses ->
        pauses.map { ProfilePause(offsets[day] + it.startIndex, offsets[day] + it.endIndex, it.seconds) }
    }
}

/** Groups the photos shown on the map whose screen positions lie within [radiusPx]. */
internal fun clusterPhotos(mapView: MapView, photos: List<LoggedTrackPhotoEntity>, radiusPx: Float): List<PhotoCluster> {
    // Groups greedily in list order: each photo joins the first cluster whose centre pixel lies
    // within the halo, or else starts one at its own pixel. Centres never move, so a cluster's
    // reach comes from its first photo. The marker sits on that photo's location, and because
    // pixels come from the current projection the groups change with zoom.
    val projection = mapView.projection
    val clusters = mutableListOf<Pair<Point, MutableList<LoggedTrackPhotoEntity>>>()
    photos.filter { it.shownOnMap && it.latitude != null && it.longitude != null }.forEach { photo ->
        val pixel = projection.toPixels(GeoPoint(photo.latitude!!, photo.longitude!!), null)
        val near = clusters.firstOrNull { (center, _) ->
            isWithinPlacementHalo(pixel.x.toFloat(), pixel.y.toFloat(), center.x, center.y, radiusPx)
        }
        if (near != null) near.second += photo else clusters += pixel to mutableListOf(photo)
    }
    return clusters.map { (_, group) -> PhotoCluster(group, GeoPoint(group.first().latitude!!, group.first().longitude!!)) }
}
