/*
 * Resolves the effective PhotoStorageMode by passing the possibly null selection and whether
 * photosStored exceeds zero to PhotoStoragePolicy.
 */
package com.telvino.app.settings

import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.photo.PhotoStoragePolicy

fun resolvePhotoStorageMode(
    selected: PhotoStorageMode?,
    photosStored: Int,
): PhotoStorageMode = PhotoStoragePolicy.resolve(selected, photosStored > 0)
