/*
 * Lists the three ways an axis label can anchor around its x position.
 */
package com.telvino.app.ui.components

internal enum class AxisLabelAlign { START, END, CENTER }
