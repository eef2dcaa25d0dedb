package com.telvino.app.ui.settings

import androidx.annotation.StringRes

/**
 * Une rangée de crédit : libellé (ressource chaîne) et URL.
 */
internal data class CreditLink(@StringRes val labelRes: Int, val url: String)
