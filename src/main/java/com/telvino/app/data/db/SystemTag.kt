/*
 * Two fixed tags, each pairing the text stored in logged_track_tag with the string resource used
 * to display it.
 */
package com.telvino.app.data.db

import androidx.annotation.StringRes
import com.telvino.app.R

/** Étiquettes prédéfinies, toujours proposées ; [value] est le texte rangé dans logged_track_tag. */
enum class SystemTag(val value: String, @StringRes val labelRes: Int) {
    SOLO("solo", R.string.tag_system_solo),
    GROUPE("groupe", R.string.tag_system_groupe),
}
