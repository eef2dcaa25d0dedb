package com.telvino.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * État de la feuille à trois paliers : palier courant, décalage animé depuis le haut de la
 * boîte (px), glisser de la poignée et relais du défilement de la liste de détail.
 */
@Stable
class ThreeStopDrawerState(
    private val scope: CoroutineScope,
    anchors: Map<DrawerStop, Float>,
) {
    var anchors by mutableStateOf(anchors)
    var detailEnabled by mutableStateOf(true)
    var stop by mutableStateOf(DrawerStop.SUMMARY)
        private set
    val offset = Animatable(anchors[DrawerStop.SUMMARY] ?: 0f)
    val detailScrollState = ScrollState(0)

    /** Paliers atteignables : DETAIL est sauté tant qu'il est désactivé. */
    private val reachable: Map<DrawerStop, Float>
        get() = anchors.filterKeys { it != DrawerStop.DETAIL || detailEnabled }

    /** Anime la feuille vers [target] (PROFILE à la place de DETAIL quand le détail est désactivé). */
    fun animateTo(target: DrawerStop) {
        val resolved = if (target == DrawerStop.DETAIL && !detailEnabled) DrawerStop.PROFILE else target
        stop = resolved
        val y = anchors[resolved] ?: return
        scope.launch { offset.animateTo(y) }
    }

    /** Déplace la feuille de [delta] px entre ses paliers extrêmes ; rend la part consommée. */
    private fun dragBy(delta: Float): Float {
        val bounds = reachable.values
        if (bounds.isEmpty()) return 0f
        val start = offset.value
        val target = (start + delta).coerceIn(bounds.min(), bounds.max())
        // Uncontended snapTo never suspends, so the undispatched launch applies it at once.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { offset.snapTo(target) }
        return target - start
    }

    private fun settle(velocity: Float) {
        if (reachable.isNotEmpty()) animateTo(settleDrawerStop(offset.value, velocity, reachable))
    }

    val dragModifier: Modifier = Modifier.draggable(
        state = DraggableState { dragBy(it) },
        orientation = Orientation.Vertical,
        onDragStopped = { velocity -> settle(velocity) },
    )

    /** Monte la feuille avant que la liste ne défile, la descend quand la liste est en haut. */
    val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            if (available.y < 0f && source == NestedScrollSource.UserInput) Offset(0f, dragBy(available.y)) else Offset.Zero

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (available.y > 0f && source == NestedScrollSource.UserInput) Offset(0f, dragBy(available.y)) else Offset.Zero

        override suspend fun onPreFling(available: Velocity): Velocity {
            // A sheet resting between two stops takes the fling to settle.
            if (reachable.values.none { it == offset.value }) {
                settle(available.y)
                return available
            }
            return Velocity.Zero
        }
    }

    /** Part de la barre d'état recouverte par la feuille (px). */
    fun statusBarOverlapPx(statusTopPx: Float): Float = (statusTopPx - offset.value).coerceIn(0f, statusTopPx)
}
