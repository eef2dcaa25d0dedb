/*
 * Lists the pace phrases a timeline chip can show, including NO_REFERENCE.
 */
package com.telvino.app.ui.journal

internal enum class TimelinePaceChipWording { USUAL, SLOWER, FASTER, NO_REFERENCE }
