package com.telvino.app.data.model

import android.content.Context
import com.telvino.app.R
import java.util.Locale

/**
 * Resolves the locale for trip/day-derived content against the app's chosen language
 * ([R.string.app_language_tag]) rather than the device locale alone.
 */
object AppLocale {
    /**
     * The device locale when it already speaks the chosen language, else the chosen locale itself.
     * Only the language is compared.
     */
    fun resolve(deviceLocale: Locale, resourcesLanguageTag: String): Locale {
        val chosen = Locale.forLanguageTag(resourcesLanguageTag)
        // Only the language is compared, so a device on en-GB with "en" chosen keeps en-GB and its
        // regional forms. A mismatch falls back to the chosen locale.
        return if (deviceLocale.language == chosen.language) deviceLocale else chosen
    }

    /** The resolved locale for [context]'s current configuration — see [resolve]. */
    fun of(context: Context): Locale = resolve(
        deviceLocale = context.resources.configuration.locales[0],
        resourcesLanguageTag = context.getString(R.string.app_language_tag),
    )
}
