package com.telvino.app.data.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * La photo [bytes] réduite pour le mode [PhotoStorageMode.REDUCED] : côté long d'au plus
 * [PhotoStoragePolicy.REDUCED_LONG_SIDE_PX], redressée selon son orientation EXIF (que le JPEG
 * réencodé perd), en JPEG de qualité [PhotoStoragePolicy.REDUCED_JPEG_QUALITY].
 */
internal fun reducedJpeg(bytes: ByteArray): ByteArray {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val longSide = max(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (longSide / (sample * 2) >= PhotoStoragePolicy.REDUCED_LONG_SIDE_PX) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: error("Image illisible")
    val exif = ExifInterface(ByteArrayInputStream(bytes))
    val scale = (PhotoStoragePolicy.REDUCED_LONG_SIDE_PX.toFloat() / max(decoded.width, decoded.height)).coerceAtMost(1f)
    val matrix = Matrix().apply {
        postScale(if (exif.isFlipped) -scale else scale, scale)
        postRotate(exif.rotationDegrees.toFloat())
    }
    val reduced = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    return ByteArrayOutputStream().also { reduced.compress(Bitmap.CompressFormat.JPEG, PhotoStoragePolicy.REDUCED_JPEG_QUALITY, it) }.toByteArray()
}
