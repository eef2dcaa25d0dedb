package com.telvino.app.ui.journal

import com.telvino.app.journal.JournalViewModel

/** [Function0] bound to [JournalViewModel.dismissPhotoError]; equal for the same view model. */
internal data class DismissPhotoErrorAction(
    private val viewModel: JournalViewModel
) : Function0<Unit> {
    /**
     * Each call forwards at once; repeated taps are not filtered here.
     */
    override fun invoke() {
        viewModel.dismissPhotoError()
    }
}
