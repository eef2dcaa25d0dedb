package com.telvino.app.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.telvino.app.R
import kotlin.math.min
import kotlin.math.roundToInt

/** Side of the square photo in the cursor bubble: 96 dp, at most 40 % of the screen width. */
internal fun cursorBubblePhotoSidePx(metrics: DisplayMetrics): Int =
    min((96f * metrics.density).roundToInt(), (metrics.widthPixels * 0.4f).roundToInt())

/** True when the tap lies within [haloRadiusPx] of the marker's screen position. */
internal fun isWithinPlacementHalo(tapX: Float, tapY: Float, markerX: Int, markerY: Int, haloRadiusPx: Float): Boolean {
    val dx = tapX - markerX
    val dy = tapY - markerY
    return dx * dx + dy * dy <= haloRadiusPx * haloRadiusPx
}

/** Drawable of a marker icon tinted with a colour resource. */
internal fun tintedMarkerIcon(context: Context, drawableRes: Int, colorRes: Int): Drawable =
    ContextCompat.getDrawable(context, drawableRes)!!.mutate().apply {
        setTint(ContextCompat.getColor(context, colorRes))
    }

/**
 * Photo marker icon, with a count badge at its top-right corner when [badgeText] is given.
 */
internal fun photoMarkerIcon(context: Context, badgeText: String?): Drawable {
    val icon = tintedMarkerIcon(context, R.drawable.ic_marker_photo, R.color.marker_photo)
    if (badgeText == null) return icon
    val density = context.resources.displayMetrics.density
    val size = icon.intrinsicWidth.coerceAtLeast(1)
    val radius = 9f * density
    val bitmap = Bitmap.createBitmap(size + radius.roundToInt(), size + radius.roundToInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    icon.setBounds(0, radius.roundToInt(), size, size + radius.roundToInt())
    icon.draw(canvas)
    val cx = size.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFC62828") }
    canvas.drawCircle(cx, radius, radius, paint)
    paint.apply {
        color = Color.WHITE
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText(badgeText, cx, radius - (paint.descent() + paint.ascent()) / 2f, paint)
    return BitmapDrawable(context.resources, bitmap)
}
