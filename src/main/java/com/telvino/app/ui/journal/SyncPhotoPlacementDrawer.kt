package com.telvino.app.ui.journal

import androidx.compose.runtime.MutableState

import com.telvino.app.ui.components.DrawerStop
import com.telvino.app.ui.components.ThreeStopDrawerState

/**
 * Syncs the photo-placement drawer lifecycle with the placement substate.
 * When placing is active, snaps the drawer to [PhotoPlacementDrawerStop],
 * remembering the stop it had on entry in [placementReturnStop]. When
 * placement ends, the drawer returns to that stop only while still editing;
 * the remembered stop is cleared in either case.
 */
internal fun syncPhotoPlacementDrawer(
    photoPlacementActive: Boolean,
    drawer: ThreeStopDrawerState,
    placementReturnStop: MutableState<DrawerStop?>,
    isEditing: MutableState<Boolean>,
) {
    // Can run on every pass while placing, so it must tolerate repeats.
    if (photoPlacementActive) {
        // First entry from any other state: snapshot the current stop
        // so the exit branch can route back.
        if (placementReturnStop.value == null) {
            // Only the first active pass records; a later pass could otherwise capture the
            // placement stop itself.
            placementReturnStop.value = drawer.stop
        }
        drawer.animateTo(PhotoPlacementDrawerStop)
    } else if (isEditing.value) {
        // Only fire the revert when the user is still editing.
        placementReturnStop.value?.let { drawer.animateTo(it) }
        // Cleared so the next placement entry takes a fresh snapshot.
        placementReturnStop.value = null
    } else {
        // Not editing: the drawer stays put, but the stale stop is still dropped.
        placementReturnStop.value = null
    }
}
