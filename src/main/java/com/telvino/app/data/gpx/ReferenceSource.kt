/*
 * Declares three possible reference sources: REFERENCE, HIKE and NONE.
 */
package com.telvino.app.data.gpx

enum class ReferenceSource { REFERENCE, HIKE, NONE }
