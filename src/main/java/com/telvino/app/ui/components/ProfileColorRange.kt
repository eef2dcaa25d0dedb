/*
 * Pairs a start and end index with a Compose Color in one immutable value.
 */
package com.telvino.app.ui.components

import androidx.compose.ui.graphics.Color

data class ProfileColorRange(val startIndex: Int, val endIndex: Int, val color: Color)
