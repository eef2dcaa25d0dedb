package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel

/** [Function0] bound to [JournalViewModel.closeTrack]; equal for the same view model. */
internal data class CloseTrackAction(
    private val viewModel: JournalViewModel
) : Function0<Unit> {
    /**
     * Each call forwards at once; repeated taps are not de-duplicated here.
     */
    override fun invoke() {
        viewModel.closeTrack()
    }
}
