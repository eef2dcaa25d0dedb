/*
 * Lists image content Uris from the external MediaStore, newest first by date taken and then by
 * date added, optionally narrowed by a selection and its arguments. The range query compares
 * DATE_TAKEN in milliseconds but DATE_ADDED in seconds, hence its bounds divided by 1000. The bare
 * query passes no selection and so returns every image.
 */
package com.telvino.app.data.photo

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/** Les photos de la galerie de l'appareil, la plus récente d'abord. */
object MediaStorePhotoQuery {

    /** Les photos prises entre [startMillis] et [endMillis] (date d'ajout faute de date de prise de vue). */
    fun findInRange(cr: ContentResolver, startMillis: Long, endMillis: Long): List<Uri> = find(
        cr,
        MediaStoreLookup(
            "(${MediaStore.Images.ImageColumns.DATE_TAKEN} BETWEEN ? AND ?) OR " +
                "(${MediaStore.Images.ImageColumns.DATE_TAKEN} IS NULL AND ${MediaStore.Images.ImageColumns.DATE_ADDED} BETWEEN ? AND ?)",
            listOf(startMillis, endMillis, startMillis / 1000, endMillis / 1000).map { it.toString() },
        ),
    )

    fun findAll(cr: ContentResolver): List<Uri> = find(cr, null)

    internal fun find(cr: ContentResolver, lookup: MediaStoreLookup?): List<Uri> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val order = "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC, ${MediaStore.Images.ImageColumns.DATE_ADDED} DESC"
        // Only the _ID column is read, and each row becomes a Uri by appending its id to the
        // collection. A null cursor gives an empty list.
        return cr.query(collection, arrayOf(MediaStore.Images.ImageColumns._ID), lookup?.selection, lookup?.args?.toTypedArray(), order)
            ?.use { cursor -> List(cursor.count) { cursor.moveToPosition(it); ContentUris.withAppendedId(collection, cursor.getLong(0)) } }
            .orEmpty()
    }
}
