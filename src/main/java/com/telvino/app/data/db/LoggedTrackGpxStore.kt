/*
 * Keeps the raw GPX text of logged days under the app's files directory, named after the content
 * hash the caller passes in. Files are resolved and deleted through the relative paths stored in
 * the database. Writing goes through writeAtomically, which fills a sibling .tmp file and then
 * renames it. sha256 turns bytes into a lowercase hex digest.
 */
package com.telvino.app.data.db

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Fichiers GPX bruts des journées du journal, sous le dossier des fichiers de l'app. Un fichier
 * est nommé d'après l'empreinte de son contenu : deux imports du même GPX partagent le fichier.
 * Les chemins rangés en base sont relatifs au dossier des fichiers de l'app.
 */
object LoggedTrackGpxStore {

    private const val DIR = "logged_gpx"

    fun resolve(context: Context, relativePath: String): File = File(context.filesDir, relativePath)

    /** Écrit [rawGpx] s'il n'est pas déjà rangé, et rend son chemin relatif. */
    fun write(context: Context, rawGpx: String, contentHash: String): String {
        val relativePath = "$DIR/$contentHash.gpx"
        val file = resolve(context, relativePath)
        // An existing file is left untouched, so importing the same hash again costs no write.
        if (!file.exists()) writeAtomically(file, rawGpx.toByteArray(Charsets.UTF_8))
        return relativePath
    }

    fun delete(context: Context, relativePath: String) {
        resolve(context, relativePath).delete()
    }
}

/** SHA-256 en hexadécimal minuscule. */
internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Écrit dans un fichier voisin puis le renomme, pour ne jamais laisser un fichier à moitié écrit. */
internal fun writeAtomically(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.writeBytes(bytes)
    // If the rename fails, the temporary file is removed and an IllegalStateException is thrown,
    // so the caller sees the failure.
    if (!tmp.renameTo(file)) {
        tmp.delete()
        error("Impossible d'écrire ${file.path}")
    }
}
