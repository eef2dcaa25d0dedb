package com.telvino.app.data.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.annotation.StringRes
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.sqlite.db.SimpleSQLiteQuery
import com.telvino.app.R
import com.telvino.app.data.db.TelvinoDatabase
import com.telvino.app.data.prefs.MAP_LAYER_DATASTORE_NAME
import com.telvino.app.data.prefs.MapLayerPreferences
import com.telvino.app.data.prefs.SETTINGS_DATASTORE_NAME
import com.telvino.app.data.prefs.SettingsPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Sauvegarde de toutes les données de l'app en une archive ZIP, et sa restauration : la base,
 * les réglages et la couche de carte (DataStore), et le dossier des fichiers de l'app (GPX du
 * journal, de la banque et de la session, photos). Le manifeste, en tête, donne la version du
 * format et le nombre de fichiers.
 */
object DataBackup {

    /** Version du format écrit ; une archive d'un format plus récent est refusée. */
    const val FORMAT_VERSION = 1

    private const val MANIFEST = "manifest.properties"
    private const val VERSION_KEY = "formatVersion"
    private const val COUNT_KEY = "fileCount"
    private const val DATABASES = "databases"
    private const val DATASTORE = "datastore"
    private const val FILES = "files"

    private class RestoreFailure(@StringRes val messageRes: Int, val quantity: Int? = null) : Exception()

    /** Écrit l'archive dans [destination] ; une erreur lève une IOException au message affichable. */
    suspend fun backup(context: Context, destination: Uri, onProgress: (done: Int, total: Int) -> Unit) = withContext(Dispatchers.IO) {
        // The archive copies the database file alone, so the write-ahead log goes into it first.
        TelvinoDatabase.get(context).query(SimpleSQLiteQuery("PRAGMA wal_checkpoint(TRUNCATE)")).use { it.moveToFirst() }
        val sources = sources(context)
        val output = runCatching { context.contentResolver.openOutputStream(destination, "wt") }.getOrNull()
            ?: throw IOException(context.getString(R.string.backup_open_destination_failed))
        try {
            ZipOutputStream(output.buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(MANIFEST))
                Properties().apply {
                    setProperty(VERSION_KEY, FORMAT_VERSION.toString())
                    setProperty(COUNT_KEY, sources.size.toString())
                }.store(zip, null)
                sources.entries.forEachIndexed { index, (name, file) ->
                    zip.putNextEntry(ZipEntry(name))
                    file.inputStream().use { it.copyTo(zip) }
                    onProgress(index + 1, sources.size)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = if (e is IOException) R.string.backup_incomplete_write_message else R.string.backup_generic_failure_message
            throw IOException(context.getString(message), e)
        }
    }

    /**
     * Extrait l'archive [source] à part, la vérifie, puis met ses fichiers à la place des
     * données de l'app, base fermée et réglages oubliés ; en cas d'échec, les données d'avant
     * sont remises en place. L'app doit ensuite redémarrer.
     */
    suspend fun restore(context: Context, source: Uri, onProgress: (RestoreProgress) -> Unit): RestoreResult =
        withContext(Dispatchers.IO) {
            val staging = File(context.cacheDir, "restore_staging").apply { deleteRecursively(); mkdirs() }
            val rollback = File(context.cacheDir, "restore_rollback").apply { deleteRecursively(); mkdirs() }
            try {
                val version = extract(context, source, staging, onProgress)
                if (version > FORMAT_VERSION) return@withContext RestoreResult.VersionTooNew(version, FORMAT_VERSION)
                val database = File(staging, "$DATABASES/${TelvinoDatabase.DB_NAME}")
                if (!database.exists()) throw RestoreFailure(R.string.restore_missing_database_message)
                if (!isSound(database)) throw RestoreFailure(R.string.restore_corrupted_database_message)
                replace(context, staging, rollback, onProgress)
                rollback.deleteRecursively()
                RestoreResult.Success
            } catch (e: CancellationException) {
                throw e
            } catch (e: RestoreFailure) {
                RestoreResult.Error(
                    e.quantity?.let { context.resources.getQuantityString(e.messageRes, it, it) } ?: context.getString(e.messageRes),
                )
            } catch (e: Exception) {
                RestoreResult.Error(context.getString(R.string.restore_generic_failure_message))
            } finally {
                staging.deleteRecursively()
            }
        }

    /** Les fichiers sauvegardés, par leur nom dans l'archive. */
    private fun sources(context: Context): Map<String, File> = buildMap {
        val database = context.getDatabasePath(TelvinoDatabase.DB_NAME)
        if (database.exists()) put("$DATABASES/${database.name}", database)
        dataStoreFiles(context).filter(File::exists).forEach { put("$DATASTORE/${it.name}", it) }
        fileRoots(context).forEach { root ->
            root.walkTopDown().filter(File::isFile).forEach { put("$FILES/${it.relativeTo(context.filesDir).invariantSeparatorsPath}", it) }
        }
    }

    private fun dataStoreFiles(context: Context): List<File> =
        listOf(SETTINGS_DATASTORE_NAME, MAP_LAYER_DATASTORE_NAME).map { context.preferencesDataStoreFile(it) }

    /** Le contenu du dossier des fichiers, hors des DataStore (dont l'invite de mise à jour, propre à l'appareil). */
    private fun fileRoots(context: Context): List<File> {
        val dataStoreDir = dataStoreFiles(context).first().parentFile
        return context.filesDir.listFiles().orEmpty().filter { it != dataStoreDir }
    }

    /** Extrait les fichiers sous [staging] ; rend la version du format, plus tôt si elle est trop récente. */
    private fun extract(context: Context, source: Uri, staging: File, onProgress: (RestoreProgress) -> Unit): Int {
        var version: Int? = null
        var expected: Int? = null
        var done = 0
        try {
            val input = context.contentResolver.openInputStream(source) ?: throw IOException()
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.name == MANIFEST) {
                        val manifest = Properties().apply { load(zip) }
                        version = manifest.getProperty(VERSION_KEY)?.toIntOrNull()
                        expected = manifest.getProperty(COUNT_KEY)?.toIntOrNull()
                        if ((version ?: 0) > FORMAT_VERSION) return version!!
                        continue
                    }
                    val target = File(staging, entry.name)
                    if (entry.isDirectory || !target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) continue
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                    onProgress(RestoreProgress(RestorePhase.EXTRACTION, ++done, expected))
                }
            }
        } catch (e: IOException) {
            throw RestoreFailure(R.string.restore_read_source_failed)
        }
        val missing = (expected ?: throw RestoreFailure(R.string.restore_read_source_failed)) - done
        if (missing > 0) throw RestoreFailure(R.plurals.restore_truncated_backup_message, missing)
        return version ?: throw RestoreFailure(R.string.restore_read_source_failed)
    }

    private fun isSound(database: File): Boolean = runCatching {
        SQLiteDatabase.openDatabase(database.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("PRAGMA quick_check", null).use { it.moveToFirst() && it.getString(0) == "ok" }
        }
    }.getOrDefault(false)

    /**
     * Met de côté les données actuelles sous [rollback], puis place les fichiers extraits ; si
     * un déplacement échoue, remet les données d'avant.
     */
    private fun replace(context: Context, staging: File, rollback: File, onProgress: (RestoreProgress) -> Unit) {
        TelvinoDatabase.closeAndReset()
        SettingsPreferences.resetCache()
        MapLayerPreferences.resetCache()
        val database = context.getDatabasePath(TelvinoDatabase.DB_NAME)
        val dataStoreDir = dataStoreFiles(context).first().parentFile!!
        val current = TelvinoDatabase.files(context) + dataStoreFiles(context) + fileRoots(context)
        val incoming = File(staging, DATABASES).listFiles().orEmpty().map { it to File(database.parentFile, it.name) } +
            File(staging, DATASTORE).listFiles().orEmpty().map { it to File(dataStoreDir, it.name) } +
            File(staging, FILES).listFiles().orEmpty().map { it to File(context.filesDir, it.name) }
        val total = current.count(File::exists) + incoming.size
        var done = 0
        val setAside = mutableListOf<Pair<File, File>>()
        val placed = mutableListOf<File>()
        try {
            current.filter(File::exists).forEachIndexed { index, file ->
                val aside = File(rollback, index.toString())
                move(file, aside)
                setAside += file to aside
                onProgress(RestoreProgress(RestorePhase.REPLACEMENT, ++done, total))
            }
            incoming.forEach { (staged, target) ->
                target.parentFile?.mkdirs()
                move(staged, target)
                placed += target
                onProgress(RestoreProgress(RestorePhase.REPLACEMENT, ++done, total))
            }
        } catch (e: IOException) {
            placed.forEach { it.deleteRecursively() }
            setAside.asReversed().forEach { (file, aside) ->
                if (!aside.renameTo(file)) {
                    throw RestoreFailure(if (aside.isDirectory) R.string.restore_rollback_move_dir_failed else R.string.restore_rollback_move_file_failed)
                }
            }
            throw e
        }
    }

    private fun move(from: File, to: File) {
        if (!from.renameTo(to)) throw IOException("${from.path} -> ${to.path}")
    }
}
