package com.telvino.app.ui.map

import com.telvino.app.data.photo.PhotoAdjustments
import java.io.File

/**
 * Payload for a map-cursor info bubble.
 */
data class CursorBubbleContent(
  val text: String,
  val photoFiles: List<File> = emptyList(),
  /** Saved color/BW edits per entry in [photoFiles] (same index). Omitted -> original color. */
  val photoAdjustments: List<PhotoAdjustments> = emptyList(),
  val photoTimes: List<String> = emptyList(),
  /** Per-photo caption rendered under the photo. */
  val photoCaptions: List<String> = emptyList(),
  /**
   * For each entry in [photoFiles], the trackpoint index it belongs to, reported when swiping
   * bubble photos. Empty = no re-anchor.
   */
  val photoPointIndices: List<Int> = emptyList(),
  /** Photo to show first when a carousel bubble opens (defaults to the first photo). */
  val initialPhotoIndex: Int = 0,
  /** When true and there are no photos, the bubble shows a "missing photo" placeholder in the photo frame. */
  val photoMissing: Boolean = false,
)
