/*
 * Turns image bytes into a smaller JPEG. A bounds-only decode picks a power-of-two sample. The
 * sampled bitmap is then scaled to the target long side and rotated by its EXIF angle in one
 * matrix, and compressed.
 */
package com.telvino.app.data.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Encode une image en photo [PhotoStorageMode.REDUCED] : redressée selon son EXIF, réduite à
 * [PhotoStoragePolicy.REDUCED_LONG_SIDE_PX] sur son grand côté, en JPEG de qualité
 * [PhotoStoragePolicy.REDUCED_JPEG_QUALITY].
 */
object ReducedPhotoEncoder {

    fun encode(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Decoding at a power-of-two sample keeps large originals out of memory.
        var sample = 1
        // The sample doubles while half the long side still reaches the target. With a target of
        // 1000 and a 4000-pixel side: 2000 gives sample 2, 1000 gives 4, and 500 stops the loop.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PhotoStoragePolicy.REDUCED_LONG_SIDE_PX) sample *= 2
        // A failed decode throws instead of returning bytes.
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Image illisible")
        // Never enlarges: the scale is capped at 1, and otherwise brings the sampled long side
        // down to the target.
        val scale = minOf(1f, PhotoStoragePolicy.REDUCED_LONG_SIDE_PX.toFloat() / maxOf(decoded.width, decoded.height))
        // EXIF that cannot be read counts as no rotation.
        val degrees = runCatching { ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees }.getOrDefault(0)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(degrees.toFloat())
        }
        val reduced = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        return ByteArrayOutputStream().also { reduced.compress(Bitmap.CompressFormat.JPEG, PhotoStoragePolicy.REDUCED_JPEG_QUALITY, it) }
            .toByteArray()
    }
}
