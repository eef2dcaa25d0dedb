package com.telvino.app.data.photo

/** Optional metadata describing where a photo came from. */
data class PhotoSourceMetadata(
    val displayName: String? = null,
    val relativePath: String? = null,
    val dateTakenMillis: Long? = null,
) {
    companion object {
        /**
         * All fields are null; data-class equality makes any default-built instance equal this.
         */
        val EMPTY = PhotoSourceMetadata()
    }
}
