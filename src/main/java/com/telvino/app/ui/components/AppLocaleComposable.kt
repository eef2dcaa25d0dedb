package com.telvino.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.stringResource

import com.telvino.app.R
import com.telvino.app.data.model.AppLocale

import java.util.Locale

/**
 * Locale « composable » de l'app.
 *
 * [AppLocale.resolve] reçoit la locale de [LocalLocale] et le tag de langue
 * des ressources (`R.string.app_language_tag`).
 *
 * S'appuyer sur [LocalLocale] (et non sur [Locale.getDefault], statique) suit les
 * `CompositionLocalProvider(LocalLocale provides …)`.
 */
@Composable
fun appLocale(): Locale =
    AppLocale.resolve(
        LocalLocale.current.platformLocale,
        stringResource(R.string.app_language_tag),
    )
