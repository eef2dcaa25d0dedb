package com.telvino.app.ui.journal

/**
 * [Function0] that reports a tap on the photo at [index].
 */
internal class PhotoClickAction(
    private val onPhotoClick: (Int) -> Unit,
    private val index: Int
) : Function0<Unit> {
    /**
     * Not a data class, so two instances with the same index compare by identity.
     */
    override fun invoke() {
        onPhotoClick(index)
    }
}
