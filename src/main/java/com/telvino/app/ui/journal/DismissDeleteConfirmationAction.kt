package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel

/** [Function0] bound to [JournalViewModel.dismissDeleteConfirmation]; equal for the same view model. */
internal data class DismissDeleteConfirmationAction(
    private val viewModel: JournalViewModel
) : Function0<Unit> {
    /**
     * Holds no state of its own, so each invocation forwards straight through.
     */
    override fun invoke() {
        viewModel.dismissDeleteConfirmation()
    }
}
