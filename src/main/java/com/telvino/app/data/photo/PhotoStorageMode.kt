/*
 * Names the two modes in which a photo can be stored.
 */
package com.telvino.app.data.photo

enum class PhotoStorageMode {
    FULL,
    /**
     * Chosen when no decision exists and no photos exist yet.
     */
    REDUCED,
}
