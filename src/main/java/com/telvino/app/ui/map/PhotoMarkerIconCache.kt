/*
 * Memoizes one marker drawable per badge text, null included, so later calls reuse it and ignore
 * their context.
 */
package com.telvino.app.ui.map

import android.content.Context
import android.graphics.drawable.Drawable

internal class PhotoMarkerIconCache {
    private val icons = mutableMapOf<String?, Drawable>()

    fun get(context: Context, badgeText: String?): Drawable {
        return icons.getOrPut(badgeText) { photoMarkerIcon(context, badgeText) }
    }
}
