package com.telvino.app.ui.map

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.telvino.app.R
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.photo.adjustedBy
import java.io.File
import kotlin.math.abs
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Cursor info bubble: one fixed-size photo frame (a photo or a placeholder, same size),
 * plus the text line. For photo owners the frame is a carousel — swipe the photo to cycle
 * without leaving the map view; taps invoke [onPhotoClick].
 */
internal class CursorInfoWindow(mapView: MapView) : InfoWindow(R.layout.map_cursor_bubble, mapView) {
  private val textView: TextView = mView.findViewById(R.id.cursor_bubble_text)
  private val photoFrame: View = mView.findViewById(R.id.cursor_bubble_photo_frame)
  private val photoView: ImageView = mView.findViewById(R.id.cursor_bubble_photo)
  private val counterView: TextView = mView.findViewById(R.id.cursor_bubble_counter)
  private val captionView: TextView = mView.findViewById(R.id.cursor_bubble_caption)

  /** Photo tap handler, called with the current photo file. */
  var onPhotoClick: (File) -> Unit = {}

  /** X button tap handler. */
  var onCloseClick: () -> Unit = {}

  /** Fired with the photo's trackpoint index when a carousel swipe changes the photo. */
  var onCarouselPhotoChanged: (Int) -> Unit = {}

  private var photoFiles: List<File> = emptyList()
  private var photoAdjustments: List<PhotoAdjustments> = emptyList()
  private var photoPointIndices: List<Int> = emptyList()

  /** Photo captions, parallel to [photoFiles], rendered under the photo. */
  private var photoCaptions: List<String> = emptyList()

  /** The base text line; the current photo's time is appended to it when known. */
  private var baseText: String = ""

  /** Per-photo clock times (parallel to [photoFiles]). */
  private var photoTimes: List<String> = emptyList()
  private var photoIndex: Int = 0

  /**
   * The paging slop is used rather than the plain touch slop, so small jitters do not count as
   * swipes.
   */
  private val pagingSlop: Int = ViewConfiguration.get(mapView.context).scaledPagingTouchSlop

  init {
    // Fixed photo size for every image (same box whether it is a photo or a placeholder).
    val side = cursorBubblePhotoSidePx(mapView.resources.displayMetrics)
    // The size is set once here, so photos and placeholder share the same box.
    photoView.layoutParams = photoView.layoutParams.apply { width = side; height = side }
    // Cap the caption to the photo's width.
    captionView.maxWidth = side

    mView.findViewById<View>(R.id.cursor_bubble_close).setOnClickListener { onCloseClick() }

    photoView.setOnClickListener {
      photoFiles.getOrNull(photoIndex)?.let { onPhotoClick(it) }
    }
    photoView.setOnTouchListener(object : View.OnTouchListener {
      private var downX = 0f
      private var downY = 0f
      override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            downX = event.x
            downY = event.y
            // Claim gestures so the map cannot capture a horizontal drag.
            v.parent?.requestDisallowInterceptTouchEvent(true)
          }
          MotionEvent.ACTION_UP -> {
            v.parent?.requestDisallowInterceptTouchEvent(false)
            val dx = event.x - downX
            val dy = event.y - downY
            when {
              // A swipe needs more than one photo, horizontal travel beyond the paging slop, and
              // more horizontal than vertical movement.
              photoFiles.size > 1 && abs(dx) > pagingSlop && abs(dx) > abs(dy) -> {
                val step = if (dx < 0f) 1 else -1
                // Swiping left advances and swiping right goes back. The index stops at either end
                // instead of wrapping.
                photoIndex = (photoIndex + step).coerceIn(photoFiles.indices)
                showCurrentPhoto()
                photoPointIndices.getOrNull(photoIndex)?.let { onCarouselPhotoChanged(it) }
              }
              // The listener consumes every event, so the click listener fires only through this
              // call, and only when the finger stayed within the slop on both axes.
              abs(dx) <= pagingSlop && abs(dy) <= pagingSlop -> v.performClick()
              else -> { /* dragged without a clear swipe or tap: ignore */ }
            }
          }
          // Hands gestures back to the map when the touch is cancelled, just as on ACTION_UP.
          MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Consuming ACTION_DOWN is what keeps the following MOVE/UP events coming to this
        // listener.
        return true
      }
    })
  }

  /** Renders the text line, with the current photo's time appended when there is one. */
  private fun renderBubbleText() {
    val time = photoTimes.getOrNull(photoIndex)
    textView.text = if (time == null) {
      baseText
    } else {
      mView.context.getString(R.string.map_cursor_bubble_text_with_time_format, baseText, time)
    }
  }

  private fun showCurrentPhoto() {
    renderBubbleText()
    // The text is rendered before this early return, so it updates even when no file exists at the
    // index.
    val file = photoFiles.getOrNull(photoIndex) ?: return
    photoView.scaleType = ImageView.ScaleType.CENTER_CROP
    Coil.imageLoader(photoView.context).enqueue(
      ImageRequest.Builder(photoView.context)
        .data(file)
        .target(photoView)
        .apply {
          error(R.drawable.ic_photo_missing)
          // Apply the photo's saved adjustments.
          adjustedBy(photoAdjustments.getOrElse(photoIndex) { PhotoAdjustments.NONE })
        }
        .build(),
    )
    // Clears the description the missing-photo placeholder may have set on this view.
    photoView.contentDescription = null
    // Carousel counter, hidden for single-photo bubbles.
    if (photoFiles.size > 1) {
      counterView.visibility = View.VISIBLE
      counterView.text =
        mView.context.getString(R.string.map_cursor_bubble_photo_counter_format, photoIndex + 1, photoFiles.size)
    } else {
      counterView.visibility = View.GONE
    }
    // Photo caption under the frame, gone when this photo has none.
    val caption = photoCaptions.getOrNull(photoIndex)?.trim()
    if (caption.isNullOrEmpty()) {
      captionView.visibility = View.GONE
    } else {
      captionView.visibility = View.VISIBLE
      captionView.text = caption
    }
  }

  override fun onOpen(item: Any?) {
    val content = item as? CursorBubbleContent ?: return
    baseText = content.text
    photoFiles = content.photoFiles
    photoAdjustments = content.photoAdjustments
    photoTimes = content.photoTimes
    photoCaptions = content.photoCaptions
    photoPointIndices = content.photoPointIndices
    // With no photos the upper bound is clamped to 0, so coerceIn never gets max below min. With 3
    // photos, an initial index of 5 becomes 2.
    photoIndex = content.initialPhotoIndex.coerceIn(0, (content.photoFiles.size - 1).coerceAtLeast(0))
    renderBubbleText()
    when {
      content.photoFiles.isNotEmpty() -> {
        photoFrame.visibility = View.VISIBLE
        photoView.isClickable = true
        showCurrentPhoto()
      }
      content.photoMissing -> {
        photoFrame.visibility = View.VISIBLE
        counterView.visibility = View.GONE
        captionView.visibility = View.GONE
        // The placeholder uses CENTER_INSIDE so the icon is not cropped. showCurrentPhoto switches
        // back to CENTER_CROP for real photos.
        photoView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        photoView.setImageResource(R.drawable.ic_photo_missing)
        photoView.contentDescription = mView.context.getString(R.string.photo_msg_missing_photo)
        photoView.isClickable = false
      }
      else -> {
        photoFrame.visibility = View.GONE
        counterView.visibility = View.GONE
        captionView.visibility = View.GONE
        photoView.setImageDrawable(null)
        photoView.contentDescription = null
        photoView.isClickable = false
      }
    }
  }

  override fun onClose() {}
}
