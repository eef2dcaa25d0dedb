/*
 * Holds a query selection string together with the argument values meant to fill it.
 */
package com.telvino.app.data.photo

data class MediaStoreLookup(
    val selection: String,
    val args: List<String>
)
