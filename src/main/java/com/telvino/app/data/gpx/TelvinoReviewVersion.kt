/*
 * Declares one top-level integer constant, set to 1, for this package.
 */
package com.telvino.app.data.gpx

const val TELVINO_REVIEW_VERSION: Int = 1
