/*
 * Finds the gallery original of a journal photo by trying candidate Uris lazily. The stored last
 * resolved Uri comes first, then MediaStore rows that match the exact display name and date taken.
 * Each candidate is read whole, and its SHA-256 is compared with the stored content hash to set
 * the unchanged flag. Later candidates are only queried if no exact match has been found yet.
 */
package com.telvino.app.data.photo

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.sha256

/**
 * Retrouve l'original d'une photo du journal dans la galerie : d'abord par son dernier Uri
 * connu, sinon par MediaStore d'après son nom et sa date de prise de vue. L'empreinte du contenu
 * dit si l'original est resté tel qu'ajouté.
 */
object PhotoOriginalResolver {

    /** Un original lu : son Uri, son contenu, et vrai s'il a la même empreinte que la photo. */
    class Original(val uri: Uri, val bytes: ByteArray, val unchanged: Boolean)

    /** Les recherches MediaStore possibles ; aucune sans nom ou sans date de prise de vue. */
    fun lookupsFor(displayName: String?, dateTakenMillis: Long?): List<MediaStoreLookup> {
        /**
         * A blank name or a missing date gives no lookup, so the candidates then come only from
         * the stored Uri.
         */
        if (displayName.isNullOrBlank() || dateTakenMillis == null) return emptyList()
        return listOf(
            MediaStoreLookup(
                "${MediaStore.Images.Media.DISPLAY_NAME} = ? AND ${MediaStore.Images.Media.DATE_TAKEN} = ?",
                listOf(displayName, dateTakenMillis.toString()),
            ),
        )
    }

    /**
     * L'original de [photo] : le premier candidat à la même empreinte, sinon le premier lisible
     * (modifié depuis l'ajout), sinon null.
     */
    fun find(resolver: ContentResolver, photo: LoggedTrackPhotoEntity): Original? {
        var changed: Original? = null
        for (uri in candidates(resolver, photo)) {
            // A candidate that cannot be read is skipped, whether opening it throws or returns
            // null.
            val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: continue
            if (sha256(bytes) == photo.contentHash) return Original(uri, bytes, true)
            // Only the first readable mismatch is kept, and the loop goes on looking for an exact
            // hash match further along.
            if (changed == null) changed = Original(uri, bytes, false)
        }
        return changed
    }

    private fun candidates(resolver: ContentResolver, photo: LoggedTrackPhotoEntity): Sequence<Uri> = sequence {
        photo.lastResolvedUri?.takeIf { it.isNotBlank() }?.let { yield(Uri.parse(it)) }
        for (lookup in lookupsFor(photo.sourceDisplayName, photo.sourceDateTakenMillis)) {
            // A query that fails adds no candidates instead of ending the search.
            yieldAll(runCatching { MediaStorePhotoQuery.find(resolver, lookup) }.getOrDefault(emptyList()))
        }
    }
}
