/*
 * Renders a track's planning detail as a bottom sheet that rests at three stops: summary, profile
 * and step list. The main composable measures the summary column and the step list. It passes
 * those heights, the system-bar insets and fixed block sizes to computePlanificationDrawerHeights,
 * then turns the resulting heights into anchor offsets for the drawer state. The sheet is shifted
 * down by the drawer's current offset, and its top edge is reported to the caller on every layout
 * pass. Every user action is forwarded through callbacks; the only state kept here is the open
 * flag of the menu and the measured heights.
 */
package com.telvino.app.ui.gpximport

import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.telvino.app.R
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.model.TelvinoPoint
import com.telvino.app.data.model.DayJunctions
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.Segment
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.ui.components.DrawerStop
import com.telvino.app.ui.components.ElevationMissingBanner
import com.telvino.app.ui.components.ElevationProfile
import com.telvino.app.ui.components.InfoText
import com.telvino.app.ui.components.StatsRows
import com.telvino.app.ui.components.ThreeStopDrawerHandle
import com.telvino.app.ui.components.ThreeStopDrawerStopRow
import com.telvino.app.ui.components.apportionedSegmentStats
import com.telvino.app.ui.components.formatGroupedInt
import com.telvino.app.ui.components.gainIconColor
import com.telvino.app.ui.components.rememberThreeStopDrawerState
import kotlin.math.roundToInt

/**
 * Fixed height reserved for the elevation profile block. It is converted to pixels and passed as
 * profileBlockHeightPx, so the profile stop sits this far above the summary stop.
 */
private val PROFILE_BLOCK_HEIGHT_DP: Dp = 106.dp

/**
 * The layout is a feedback loop. Both measured heights start at 0 on the first composition. The
 * onGloballyPositioned callbacks then write the real sizes, which recomposes with new drawer
 * heights and new anchors. The drawer only settles at its final stops after this measuring pass.
 */
@Composable
fun ThreeStopPlanificationDetail(
    track: HikeTrack,
    stats: TrackStats,
    telvinoPoints: List<TelvinoPoint>,
    elevationMarkerPoints: List<TelvinoPoint>,
    segments: List<Segment>,
    dirty: Boolean,
    isBanked: Boolean,
    onCloseClick: () -> Unit,
    onSaveClick: () -> Unit,
    onRenameClick: () -> Unit,
    onDuplicateClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onRemovePoint: (String) -> Unit,
    onExportSegment: (Int, Segment) -> Unit,
    onExportTrack: () -> Unit,
    onWeatherClick: (TrackPoint) -> Unit,
    /** Masque les actions météo ponctuelles du panneau. */
    nonFreeFeaturesDisabled: Boolean = false,
    /* Remonte le bord haut de la feuille (en px), mesuré à chaque positionnement. */
    onSheetTopMeasured: (Int) -> Unit,
) {
    // maxHeight is the height available to this box, and it serves as the full height from which
    // every anchor offset is counted.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val maxHeightPx = with(density) { maxHeight.toPx() }
        // Written by the summary column's onGloballyPositioned, so it holds that column's height
        // including its bottom padding; it stays 0 until the first layout.
        var actionsHeightPx by remember { mutableIntStateOf(0) }
        // Hauteur mesurée de la liste des étapes, remise à zéro quand la présence de bivouacs change.
        val segmentsMeasureKey = telvinoPoints.isEmpty()
        // When there are no telvinos, the step list is not composed, so nothing would write this
        // value back. Keying the remember on emptiness drops the old measurement whenever the list
        // appears or disappears.
        var detailContentHeightPx by remember(segmentsMeasureKey) { mutableIntStateOf(0) }
        // Hauteur de la barre de navigation Android.
        val navBottomPx = WindowInsets.navigationBars.getBottom(density).toFloat()
        // Hauteur de la status bar.
        val statusTopPx = WindowInsets.statusBars.getTop(density).toFloat()

        // Hauteurs des trois états de la feuille.
        val layout = computePlanificationDrawerHeights(
            fullHeightPx = maxHeightPx,
            measuredSummaryHeightPx = actionsHeightPx,
            measuredSegmentsAdditionPx = detailContentHeightPx,
            navigationBarHeightPx = navBottomPx,
            statusBarHeightPx = statusTopPx,
            fallbackSummaryHeightPx = with(density) { 150.dp.toPx() },
            summaryBottomMarginPx = with(density) { 8.dp.toPx() },
            profileBlockHeightPx = with(density) { PROFILE_BLOCK_HEIGHT_DP.toPx() },
            dividerHeightPx = with(density) { 1.dp.toPx() },
        )

        // Anchors are distances from the top of the box, so a taller stop gets a smaller offset.
        // For example, with maxHeight 2000 px, a detail height of 1800 gives DETAIL at 200, and a
        // summary height of 400 gives SUMMARY at 1600. The map is rebuilt only when one of the
        // four heights changes.
        val detentOffsets = remember(maxHeightPx, layout.summaryHeightPx, layout.profileHeightPx, layout.detailHeightPx) {
            mapOf(
                DrawerStop.DETAIL to maxHeightPx - layout.detailHeightPx,
                DrawerStop.PROFILE to maxHeightPx - layout.profileHeightPx,
                DrawerStop.SUMMARY to maxHeightPx - layout.summaryHeightPx,
            )
        }
        // detailEnabled tells the drawer state whether the step list exists.
        val drawerState = rememberThreeStopDrawerState(
            anchors = detentOffsets,
            trackKey = track,
            detailEnabled = telvinoPoints.isNotEmpty(),
        )
        // The sheet always has the full detail height and is only moved by the offset. At offset
        // 1600 in a 2000 px box with an 1800 px sheet, just its top 400 px are on screen. The
        // reported top is measured after the offset, so it follows the sheet while it is dragged.
        // Corners become square once the offset reaches 1 px or less, which allows for rounding
        // when the sheet is pulled to the top edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { layout.detailHeightPx.toDp() })
                .offset { IntOffset(0, drawerState.offset.value.roundToInt()) }
                // Mesure le bord haut du panneau après décalage.
                .onGloballyPositioned { coords ->
                    onSheetTopMeasured(coords.positionInRoot().y.toInt())
                },
            // Bord haut arrondi, sauf quand la feuille touche le haut de l'écran.
            shape = if (drawerState.offset.value <= 1f) RectangleShape else
                RoundedCornerShape(
                    topStart = 24.dp, topEnd = 24.dp,
                ),
            tonalElevation = 3.dp,
            shadowElevation = 10.dp,
        ) {
            // Children stack from the top: status-bar filler, summary, profile, divider, inset
            // spacer, then the optional step list. The stops are computed from the sizes of these
            // blocks in this order.
            Column(Modifier.fillMaxSize()) {
                // Recouvre la partie de la status bar passée sous la feuille.
                Box(
                    Modifier.height(
                        with(density) { drawerState.statusBarOverlapPx(statusTopPx).toDp() },
                    ),
                )
                // The drag modifier sits on this column, so dragging anywhere in the summary moves
                // the sheet. Because the bottom padding comes before the measurement, the measured
                // height includes the navigation-bar inset plus 8 dp.
                Column(
                    modifier = drawerState.dragModifier
                        .padding(start = 20.dp, end = 20.dp, bottom = with(density) { navBottomPx.toDp() } + 8.dp)
                        .onGloballyPositioned { actionsHeightPx = it.size.height },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Poignée de drag.
                    ThreeStopDrawerHandle(drawerState, modifier = Modifier.align(Alignment.CenterHorizontally))
                    // SpaceBetween, together with the weighted title, keeps the action buttons
                    // pinned to the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When the track has no name, a localized default title is shown.
                        Text(
                            text = track.name ?: stringResource(R.string.planification_untitled_track_title),
                            // Le titre prend la place restante et ne déborde pas sous les actions.
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f).padding(end = 8.dp),
                        )
                        // Forwards the save, menu and close callbacks unchanged; dirty and
                        // isBanked only affect how the buttons look and which items are enabled.
                        TrackActionsRow(
                            dirty = dirty,
                            isBanked = isBanked,
                            onSaveClick = onSaveClick,
                            onRenameClick = onRenameClick,
                            onDuplicateClick = onDuplicateClick,
                            onDeleteClick = onDeleteClick,
                            onExportClick = onExportTrack,
                            onCloseClick = onCloseClick,
                        )
                    }
                    // Bandeau affiché quand l'altitude manque.
                    if (!stats.elevationAvailable) {
                        // The banner depends only on stats.elevationAvailable. The profile below
                        // still uses the same flag to choose its empty placeholder.
                        ElevationMissingBanner(
                            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                        )
                    }
                    // The same emptiness test, telvinoPoints.isNotEmpty(), controls the total
                    // label, the isOvernight flag, the detailEnabled flag and the step list, so
                    // all four always agree.
                    if (telvinoPoints.isNotEmpty()) {
                        // Libellé du total, seulement s'il y a des bivouacs.
                        Text(
                            text = stringResource(R.string.journal_detail_total_label),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // isOvernight is true exactly when at least one telvino exists.
                    StatsRows(stats = stats, isOvernight = telvinoPoints.isNotEmpty())
                    // Receives the shared drawer state, so this row reads and drives the same
                    // stops as the drag handle.
                    ThreeStopDrawerStopRow(drawerState)
                }
                // Ruptures du profil : une par telvino intermédiaire.
                val profileSeriesBreaks = remember(track, telvinoPoints) {
                    // Recomputed only when the track or the telvino list changes. The breaks are
                    // derived from the bivouacs' track-point indices.
                    DayJunctions.planificationSeriesBreaks(track.points, telvinoPoints.map { it.trackPointIndex })
                }
                // The pins are a sorted copy of the breaks, while segmentBreakIndices keeps the
                // order returned by DayJunctions. The copy is recomputed only when the breaks list
                // changes.
                val profilePinIndices = remember(profileSeriesBreaks) {
                    profileSeriesBreaks.sorted()
                }
                // The profile block follows the summary column directly, and
                // PROFILE_BLOCK_HEIGHT_DP is passed to the layout computation for it. It receives
                // the raw track points, the break indices and the markers supplied by the caller.
                ElevationProfile(
                    points = track.points,
                    segmentBreakIndices = profileSeriesBreaks,
                    telvinoPinIndices = profilePinIndices,
                    telvinoMapPoints = elevationMarkerPoints,
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .padding(top = 10.dp, bottom = 2.dp),
                    showEmptyPlaceholder = stats.elevationAvailable,
                )
                // Séparateur sous le profil.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp))
                // Réserve la hauteur de la barre de navigation.
                Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
                // Liste des étapes : hauteur plafonnée, défilable dans le panneau.
                if (telvinoPoints.isNotEmpty()) {
                    // The height is capped at segmentsMaxHeightPx, and the content scrolls inside
                    // that limit. nestedScroll is placed before verticalScroll so the drawer's
                    // connection receives the list's scroll deltas and can move the sheet before
                    // or after the list scrolls. The measured height includes the navigation-bar
                    // padding and never exceeds the cap; it feeds measuredSegmentsAdditionPx.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = with(density) { layout.segmentsMaxHeightPx.toDp() })
                            .nestedScroll(drawerState.nestedScrollConnection)
                            .verticalScroll(drawerState.detailScrollState)
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp)
                            .onGloballyPositioned { detailContentHeightPx = it.size.height },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only composed when there is at least one telvino, so at least one
                        // closing point exists.
                        SegmentsList(
                            track = track,
                            segments = segments,
                            stats = stats,
                            telvinoPoints = telvinoPoints,
                            onRemovePoint = onRemovePoint,
                            onExportSegment = onExportSegment,
                            onWeatherClick = onWeatherClick,
                            nonFreeFeaturesDisabled = nonFreeFeaturesDisabled,
                            elevationAvailable = stats.elevationAvailable,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Barre d'actions de la feuille : sauvegarde (teinte selon [dirty]), menu d'options, puis
 * fermeture à l'extrême droite.
 */
@Composable
private fun TrackActionsRow(
    dirty: Boolean,
    isBanked: Boolean,
    onSaveClick: () -> Unit,
    onRenameClick: () -> Unit,
    onDuplicateClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onExportClick: () -> Unit,
    onCloseClick: () -> Unit,
) {
    // Local to this row; it is reset to false by dismissal and by every item click.
    var menuOpen by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Save is always clickable. dirty only switches the tint to gainIconColor and changes the
        // accessibility text.
        IconButton(onClick = onSaveClick) {
            Icon(
                imageVector = Icons.Default.Save,
                contentDescription = stringResource(
                    if (dirty) R.string.journal_detail_save_dirty_description
                    else R.string.common_save_button,
                ),
                tint = if (dirty) gainIconColor else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The Box anchors the dropdown to the overflow button so the menu opens next to it.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = stringResource(R.string.journal_detail_menu_description),
                )
            }
            // Expansion follows menuOpen; tapping outside the menu sets it back to false.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Chaque action ferme le menu avant de s'exécuter ; renommer et supprimer
                // ne sont actifs que si isBanked.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.journal_detail_menu_rename)) },
                    onClick = { menuOpen = false; onRenameClick() },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    enabled = isBanked,
                )
                // Duplicate is enabled whatever isBanked is.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.planification_menu_duplicate)) },
                    onClick = { menuOpen = false; onDuplicateClick() },
                    leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                )
                // Whole-track export is always enabled and calls onExportTrack from the parent.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.planification_menu_export)) },
                    onClick = { menuOpen = false; onExportClick() },
                    leadingIcon = { Icon(Icons.Default.FileDownload, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.common_delete_button)) },
                    onClick = { menuOpen = false; onDeleteClick() },
                    leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                    enabled = isBanked,
                )
            }
        }
        // Close is placed last, so it stays at the far right of the row.
        IconButton(onClick = onCloseClick) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.planification_close_track_description),
            )
        }
    }
}

/**
 * Liste des étapes : pour chaque segment, ses stats puis le telvino qui le clôt, s'il existe.
 */
@Composable
private fun SegmentsList(
    track: HikeTrack,
    segments: List<Segment>,
    stats: TrackStats,
    telvinoPoints: List<TelvinoPoint>,
    onRemovePoint: (String) -> Unit,
    onExportSegment: (Int, Segment) -> Unit,
    onWeatherClick: (TrackPoint) -> Unit,
    nonFreeFeaturesDisabled: Boolean,
    elevationAvailable: Boolean = true,
) {
    // Stats de chaque segment réparties d'après le total.
    val segmentStats = remember(stats, segments) {
        // The result is read below as segmentStats[segmentIndex] for every segment, so it must
        // hold at least as many entries as segments; otherwise indexing throws. It is recomputed
        // only when stats or segments change.
        apportionedSegmentStats(stats, segments.map { it.stats })
    }
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Segment i is paired with telvinoPoints[i]. With 3 segments and 2 telvinos, segments 0
        // and 1 are each followed by a telvino row, and segment 2 has none. Telvinos beyond the
        // number of segments are never shown. Dividers go only between blocks, never above the
        // first one.
        segments.forEachIndexed { segmentIndex, segment ->
            if (segmentIndex > 0) {
                HorizontalDivider()
            }
            // Telvino qui clôt le segment, s'il existe.
            val closingTelvino = telvinoPoints.getOrNull(segmentIndex)
            Column(
                modifier = Modifier.padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label uses segmentIndex + 1, so days are numbered from 1.
                    Text(
                        text = stringResource(R.string.journal_detail_day_fallback_label, segmentIndex + 1),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Export du segment.
                    IconButton(
                        onClick = { onExportSegment(segmentIndex, segment) },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.FileDownload,
                            contentDescription = stringResource(R.string.planification_segment_export_description),
                        )
                    }
                }
                // Uses the apportioned stats computed above instead of segment.stats directly.
                StatsRows(stats = segmentStats[segmentIndex])
            }
            // The closing row appears only when a telvino exists at this index, and it gets its
            // own divider above it.
            if (closingTelvino != null) {
                HorizontalDivider()
                // Indexes track.points directly, so each telvino's trackPointIndex must lie within
                // the track. Otherwise this throws.
                val closingPoint = track.points[closingTelvino.trackPointIndex]
                // Weather receives the resolved TrackPoint, while removal receives the telvino's
                // id, so the parent removes by id rather than by position.
                TelvinoRow(
                    point = closingPoint,
                    onWeatherClick = { onWeatherClick(closingPoint) },
                    onRemove = { onRemovePoint(closingTelvino.id) },
                    showWeather = !nonFreeFeaturesDisabled,
                    // Altitude affichée seulement si disponible.
                    showElevation = elevationAvailable,
                )
            }
        }
        // Closes the list below the last segment or telvino.
        HorizontalDivider()
    }
}

/**
 * Ligne d'un telvino : pictogramme et altitude à gauche, météo et suppression à droite.
 */
@Composable
private fun TelvinoRow(
    point: TrackPoint,
    onWeatherClick: () -> Unit,
    onRemove: () -> Unit,
    showWeather: Boolean = true,
    showElevation: Boolean = true,
) {
    // Items are spaced 14 dp apart. The weighted spacer splits the row into a left group with the
    // badge and elevation, and a right group with the buttons.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Pictogramme telvino, porteur du libellé d'accessibilité.
        Image(
            painter = painterResource(R.drawable.ic_telvino_badge),
            contentDescription = stringResource(R.string.planification_telvino_point_description),
            modifier = Modifier.size(24.dp),
        )
        // Elevation appears only when the point has a value and showElevation is true. It is
        // rounded to the nearest integer before grouped formatting, so 1234.6 becomes 1235.
        point.elevationMeters?.takeIf { showElevation }?.let { elevation ->
            InfoText(
                text = stringResource(R.string.format_elevation_meters, elevation.roundToInt().formatGroupedInt()),
                icon = Icons.Default.Terrain,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Takes all remaining width, which pushes the weather and delete buttons to the right
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        // When hidden, no placeholder takes its place, so the delete button moves up against the
        // spacer.
        if (showWeather) {
            WeatherIconButton(onClick = onWeatherClick)
        }
        // The extra 6 dp start padding adds to the row's 14 dp spacing between weather and delete.
        IconButton(onClick = onRemove, modifier = Modifier.padding(start = 6.dp)) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = stringResource(R.string.common_delete_button),
            )
        }
    }
}

/**
 * Weather button shared by each telvino row, tinted with the primary color.
 */
@Composable
private fun WeatherIconButton(onClick: () -> Unit) {
    // The button only forwards clicks; the target point is captured by the lambda built in
    // SegmentsList.
    IconButton(onClick = onClick) {
        Icon(
            imageVector = Icons.Default.Cloud,
            contentDescription = stringResource(R.string.planification_telvino_weather_description),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
