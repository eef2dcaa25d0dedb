package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel

/** [Function0] bound to [JournalViewModel.dismissPhotoDeleteConfirmation]; equal for the same view model. */
internal data class DismissPhotoDeleteConfirmationAction(
    private val viewModel: JournalViewModel
) : Function0<Unit> {
    /**
     * Holds no state of its own, so each invocation forwards straight through.
     */
    override fun invoke() {
        viewModel.dismissPhotoDeleteConfirmation()
    }
}
