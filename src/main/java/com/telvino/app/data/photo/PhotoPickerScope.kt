package com.telvino.app.data.photo

/**
 * Which photos the picker grid may show.
 *
 * **[TRACK_DATES]** — only images inside the track's dates.
 * **[WHOLE_GALLERY]** — the full library.
 */
enum class PhotoPickerScope {
    /**
     * Adding or reordering entries changes each constant's ordinal and the order of entries.
     */
    TRACK_DATES,
    WHOLE_GALLERY
}
