/*
 * Chooses and drives the resting stop of a drawer with three stops: SUMMARY, PROFILE and DETAIL.
 * settleDrawerStop maps a release offset and velocity to a stop. rememberThreeStopDrawerState
 * keeps one state per trackKey and pushes the latest anchors and detailEnabled into it on each
 * recomposition. The handle and the stop row both move that shared state through animateTo.
 */
package com.telvino.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telvino.app.R
import kotlin.math.abs

// Slow releases snap to the nearest anchor; fast flings move one stop in the fling direction.
internal fun settleDrawerStop(
    currentOffset: Float,
    velocity: Float,
    anchors: Map<DrawerStop, Float>
): DrawerStop {
    // With anchors SUMMARY=600, PROFILE=300 and DETAIL=0, a slow release at 410 picks PROFILE,
    // since 110 is less than 190. anchors must not be empty, or minBy throws.
    if (abs(velocity) < 900f) {
        return anchors.minBy { (_, y) -> abs(y - currentOffset) }.key
    }
    // Sorting by offset puts the smallest y first, so a negative velocity steps toward lower
    // offsets. A fling at 410 with velocity -1500 starts from PROFILE, the nearest anchor, and
    // lands on DETAIL.
    val sorted = anchors.entries.sortedBy { it.value }
    val currentIndex = sorted.indices.minBy { index -> abs(sorted[index].value - currentOffset) }
    // Clamping keeps a fling past either end on the end stop.
    return if (velocity < 0f) sorted[(currentIndex - 1).coerceAtLeast(0)].key else
        sorted[(currentIndex + 1).coerceAtMost(sorted.lastIndex)].key
}

@Composable
fun rememberThreeStopDrawerState(
    anchors: Map<DrawerStop, Float>,
    trackKey: Any?,
    detailEnabled: Boolean = true
): ThreeStopDrawerState {
    val scope = rememberCoroutineScope()
    // The state is rebuilt only when trackKey changes, so changed anchors reuse the same state.
    val state = remember(trackKey) { ThreeStopDrawerState(scope, anchors) }
    // Reassigned on every recomposition so later animateTo calls see the current anchors and flag.
    state.anchors = anchors
    state.detailEnabled = detailEnabled
    // If DETAIL is disabled while the drawer rests there, the drawer falls back to PROFILE.
    LaunchedEffect(state, detailEnabled) {
        if (!detailEnabled && state.stop == DrawerStop.DETAIL) {
            state.animateTo(DrawerStop.PROFILE)
        }
    }
    // Re-aligns the offset to the current stop when anchors change. getValue throws if that stop
    // has no anchor.
    LaunchedEffect(state, anchors) { state.offset.snapTo(anchors.getValue(state.stop)) }
    return state
}

@Composable
fun ThreeStopDrawerHandle(state: ThreeStopDrawerState, modifier: Modifier = Modifier) {
    val description = stringResource(R.string.common_drawer_handle_description)
    Box(
        modifier
            .padding(top = 10.dp, bottom = 4.dp)
            .size(width = 44.dp, height = 4.dp)
            .clip(RoundedCornerShape(2.dp))
            .graphicsLayer { alpha = 0.45f }
            .background(MaterialTheme.colorScheme.onSurfaceVariant)
            .semantics { contentDescription = description }
            .clickable {
                // Each tap cycles SUMMARY, PROFILE, DETAIL and back, and skips DETAIL when it is
                // disabled.
                val next = when (state.stop) {
                    DrawerStop.SUMMARY -> DrawerStop.PROFILE
                    DrawerStop.PROFILE -> if (state.detailEnabled) DrawerStop.DETAIL else DrawerStop.SUMMARY
                    DrawerStop.DETAIL -> DrawerStop.SUMMARY
                }
                state.animateTo(next)
            }
    )
}

@Composable
fun ThreeStopDrawerStopRow(state: ThreeStopDrawerState) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        DrawerStop.entries.forEach { stop ->
            val enabled = stop != DrawerStop.DETAIL || state.detailEnabled
            TextButton(onClick = { state.animateTo(stop) }, enabled = enabled) {
                val label = when (stop) {
                    DrawerStop.SUMMARY -> R.string.planification_drawer_synthese_tab
                    DrawerStop.PROFILE -> R.string.planification_drawer_profil_tab
                    DrawerStop.DETAIL -> R.string.planification_drawer_details_tab
                }
                // The disabled color wins over the highlight, so a disabled current stop is still
                // shown greyed.
                val color = when {
                    !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    stop == state.stop -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(stringResource(label), color = color)
            }
        }
    }
}
