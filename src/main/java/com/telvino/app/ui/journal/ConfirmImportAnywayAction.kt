package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel

/** [Function0] bound to [JournalViewModel.confirmImportAnyway]; equal for the same view model. */
internal data class ConfirmImportAnywayAction(
    private val viewModel: JournalViewModel
) : Function0<Unit> {
    /**
     * Each call forwards at once; a double tap confirms twice here.
     */
    override fun invoke() {
        viewModel.confirmImportAnyway()
    }
}
