/*
 * Pairs a start and end index with a Double seconds value in one immutable value.
 */
package com.telvino.app.ui.components

data class ProfilePause(val startIndex: Int, val endIndex: Int, val seconds: Double)
