/*
 * Brings gallery photos into a track in two phases. stagePhotosFromPicker reads each picked photo,
 * skips content hashes already known, writes a transit copy and places the photo on the track,
 * producing PendingPhotoAdd records. commitPendingPhotos later moves each transit file into the
 * photos directory and inserts its row. discardPendingPhotos and purgePhotoTransit remove transit
 * files that will not be committed. Placement uses the EXIF GPS position when there is one,
 * otherwise the EXIF or gallery time matched against the timed track points.
 */
package com.telvino.app.data.db

import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.telvino.app.data.gpx.LocalZone
import com.telvino.app.data.gpx.TrackGeometry
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.data.photo.PhotoSourceMetadata
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.data.photo.ReducedPhotoEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

/** Dossier des photos choisies mais pas encore enregistrées, relatif au dossier des fichiers de l'app. */
internal const val PHOTO_TRANSIT_DIR = "photo_transit"

/** Dossier des photos enregistrées, un fichier par ligne de `logged_track_photo`. */
internal const val PHOTO_DIR = "logged_photos"

private const val TAG = "LoggedTrackRepository"

/**
 * Copie en transit les photos choisies pour la trace [trackId] (réduites en mode
 * [PhotoStorageMode.REDUCED]), en sautant celles déjà rangées sur la trace (sauf si leur
 * suppression est en attente) ou déjà en attente d'ajout. L'heure et la position EXIF placent
 * chaque photo sur la trace : par le GPS, sinon par l'heure. [onProgress] reçoit le nombre de
 * photos traitées. Les chemins de transit sont relatifs au dossier des fichiers de l'app.
 */
suspend fun LoggedTrackRepository.stagePhotosFromPicker(
    trackId: String,
    resolver: ContentResolver,
    uris: List<Uri>,
    storageMode: PhotoStorageMode,
    pendingAddHashes: Set<String>,
    pendingDeletionHashes: Set<String>,
    onProgress: (done: Int) -> Unit,
): StagedPhotoBatch {
    // Known hashes are the track's stored photos minus those awaiting deletion, plus those
    // awaiting addition. Example: stored {a,b}, pending deletion {b} and pending add {c} give
    // {a,c}, so picking b again stages it while picking c counts as a duplicate. add() also
    // records each new hash, so a photo picked twice in one batch is staged once.
    val known = (dao.photosForTrack(trackId).map { it.contentHash } - pendingDeletionHashes + pendingAddHashes).toHashSet()
    // When open gives null, there are no points and photos are staged without a position.
    val points = open(trackId)?.points.orEmpty()
    val staged = mutableListOf<PendingPhotoAdd>()
    var duplicates = 0
    var failed = 0
    withContext(Dispatchers.IO) {
        uris.forEachIndexed { index, uri ->
            try {
                val bytes = resolver.readOriginal(uri)
                val hash = sha256(bytes)
                if (known.add(hash)) staged += stage(resolver, uri, bytes, hash, storageMode, points) else duplicates++
            } catch (e: Exception) {
                // A failure on one photo, whether reading, parsing EXIF or writing, is logged and
                // counted, and the batch goes on.
                Log.w(TAG, "Photo non ajoutée : $uri", e)
                failed++
            }
            // Progress is reported after every uri, duplicates and failures included, so the last
            // call receives uris.size.
            onProgress(index + 1)
        }
    }
    return StagedPhotoBatch(staged, PhotoAddReport(staged.size, duplicates, failed))
}

private fun LoggedTrackRepository.stage(
    resolver: ContentResolver,
    uri: Uri,
    bytes: ByteArray,
    hash: String,
    storageMode: PhotoStorageMode,
    points: List<TrackPoint>,
): PendingPhotoAdd {
    val exif = ExifInterface(ByteArrayInputStream(bytes))
    val latLong = exif.latLong
    val source = sourceMetadata(resolver, uri)
    val exifTime = exifTakenAt(exif, latLong, points)
    // The EXIF time wins over the gallery DATE_TAKEN. With only a gallery date, zoneCertain is
    // false; with no time at all, both values stay null.
    val takenAt = exifTime?.first ?: source.dateTakenMillis
    val zoneCertain = exifTime?.second ?: source.dateTakenMillis?.let { false }
    val transitPath = "$PHOTO_TRANSIT_DIR/${UUID.randomUUID()}.jpg"
    // In REDUCED mode the transit file holds the encoder's output, while the hash still comes from
    // the original bytes.
    writeAtomically(File(context.filesDir, transitPath), if (storageMode == PhotoStorageMode.REDUCED) ReducedPhotoEncoder.encode(bytes) else bytes)
    // As the adjust menu's automatic placement: by GPS, else by time.
    val placement = latLong?.let { photoPointAtGps(points, it[0], it[1]) }
        ?: takenAt?.let { photoPointAtTime(points, it, zoneCertain == true) }
    return PendingPhotoAdd(
        displayId = nextPendingPhotoDisplayId(),
        transitPath = transitPath,
        contentHash = hash,
        stagedAtMillis = System.currentTimeMillis(),
        takenAtMillis = takenAt,
        latitude = latLong?.get(0),
        longitude = latLong?.get(1),
        positionPointIndex = placement?.pointIndex,
        positionApproximate = placement?.positionApproximate ?: false,
        takenAtZoneCertain = zoneCertain,
        source = source,
        storageMode = storageMode,
        sourceUri = uri.toString(),
    )
}

/**
 * L'heure de prise de vue EXIF et si son fuseau est sûr (décalage EXIF présent). Sans décalage,
 * l'heure locale se lit dans le fuseau du lieu de la photo, sinon dans celui du début de la trace.
 */
private fun exifTakenAt(exif: ExifInterface, latLong: DoubleArray?, points: List<TrackPoint>): Pair<Long, Boolean>? {
    // DateTimeOriginal is preferred, then DateTime. Missing or unparsable text yields null, so the
    // caller falls back to the gallery date.
    val text = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return null
    val local = runCatching { LocalDateTime.parse(text.trim(), EXIF_DATE_TIME) }.getOrNull() ?: return null
    val offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)?.let { runCatching { ZoneOffset.of(it.trim()) }.getOrNull() }
    // The zone is chosen in this order: the EXIF offset, the photo's GPS location, the track's
    // first point, then the device zone.
    val zone: ZoneId = offset
        ?: latLong?.let { LocalZone.forCoordinates(it[0], it[1]) }
        ?: points.firstOrNull()?.let(LocalZone::forPoint)
        ?: ZoneId.systemDefault()
    // Only an EXIF offset marks the time as certain; a zone inferred from a location is still
    // reported as uncertain.
    return local.atZone(zone).toInstant().toEpochMilli() to (offset != null)
}

private val EXIF_DATE_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

/** Les octets de la photo, position GPS comprise pour une photo de la galerie (API 29+). */
private fun ContentResolver.readOriginal(uri: Uri): ByteArray {
    // setRequireOriginal asks MediaStore for the bytes with their location metadata kept. It
    // applies only on API 29+ to MediaStore uris. If opening that way fails, the plain uri is read
    // instead.
    val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.authority == MediaStore.AUTHORITY) {
        runCatching { openInputStream(MediaStore.setRequireOriginal(uri)) }.getOrNull()
    } else {
        null
    }
    // If neither attempt yields a stream, a FileNotFoundException is thrown, and the caller counts
    // the photo as failed.
    return (original ?: openInputStream(uri))?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
}

/** Nom, dossier et date de prise de vue que la galerie donne pour [uri] ; vide si elle n'en sait rien. */
private fun sourceMetadata(resolver: ContentResolver, uri: Uri): PhotoSourceMetadata = runCatching {
    // RELATIVE_PATH exists only from API 29. Below that, listOfNotNull drops it, and text() finds
    // no such column and returns null.
    val columns = listOfNotNull(
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATE_TAKEN,
        MediaStore.MediaColumns.RELATIVE_PATH.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
    ).toTypedArray()
    // A null cursor, an empty cursor or any exception all lead to PhotoSourceMetadata.EMPTY.
    resolver.query(uri, columns, null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        fun text(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString)
        val taken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)
        PhotoSourceMetadata(text(MediaStore.MediaColumns.DISPLAY_NAME), text(MediaStore.MediaColumns.RELATIVE_PATH), taken)
    }
}.getOrNull() ?: PhotoSourceMetadata.EMPTY

/**
 * Le point horodaté de la trace le plus proche de [takenAtMillis] ; approximatif quand le fuseau
 * n'est pas sûr ou que l'heure sort de la trace. Null sans point horodaté.
 */
internal fun photoPointAtTime(points: List<TrackPoint>, takenAtMillis: Long, zoneCertain: Boolean): PhotoPositionUpdate? {
    val timed = points.indices.filter { points[it].time != null }.ifEmpty { return null }
    // Picks the nearest point by absolute time gap. Example: points at 10:00, 10:30 and 11:00 and
    // a photo at 10:20 pick 10:30 (a 10-minute gap against 20). On a tie, minBy keeps the first
    // point.
    val index = timed.minBy { abs(points[it].time!!.toEpochMilli() - takenAtMillis) }
    // The inside range runs from the first to the last timed point in list order. A photo outside
    // it still gets a point but is flagged approximate.
    val inside = takenAtMillis in points[timed.first()].time!!.toEpochMilli()..points[timed.last()].time!!.toEpochMilli()
    return PhotoPositionUpdate(index, !zoneCertain || !inside)
}

/** Le point de la trace le plus proche de la position GPS de la photo ; null sans point. */
internal fun photoPointAtGps(points: List<TrackPoint>, latitude: Double, longitude: Double): PhotoPositionUpdate? =
    TrackGeometry.nearestPointIndex(points, latitude, longitude).takeIf { it >= 0 }?.let { PhotoPositionUpdate(it, false) }

/**
 * Range chaque photo en attente dans les photos de la trace (son fichier quitte le transit) et
 * insère sa ligne. Appelle [onStepCommitted] une fois par photo et rend le nombre d'échecs.
 */
suspend fun LoggedTrackRepository.commitPendingPhotos(
    trackId: String,
    additions: List<PendingPhotoAdd>,
    onStepCommitted: () -> Unit,
): Int {
    var failed = 0
    for (add in additions) {
        // Each committed photo gets a fresh random name, independent of its transit name.
        val filePath = "$PHOTO_DIR/${UUID.randomUUID()}.jpg"
        val file = File(context.filesDir, filePath)
        try {
            withContext(Dispatchers.IO) {
                val transit = File(context.filesDir, add.transitPath)
                file.parentFile?.mkdirs()
                // When the rename fails, the file is copied and the transit copy deleted. copyTo
                // does not overwrite an existing target, and the random name keeps the target new.
                if (!transit.renameTo(file)) {
                    transit.copyTo(file)
                    transit.delete()
                }
            }
            // The row is inserted only once the file is in place. If the insert fails, the catch
            // deletes the new file so that no file is left without a row.
            dao.insertPhoto(add.toEntity(trackId, filePath))
        } catch (e: Exception) {
            Log.w(TAG, "Photo non enregistrée : ${add.transitPath}", e)
            withContext(Dispatchers.IO) { file.delete() }
            failed++
        }
        // This runs for failed photos too, so it is called exactly additions.size times.
        onStepCommitted()
    }
    return failed
}

/** La ligne de la photo en attente, son fichier rangé sous [filePath]. */
internal fun PendingPhotoAdd.toEntity(trackId: String, filePath: String): LoggedTrackPhotoEntity =
    LoggedTrackPhotoEntity(
        trackId = trackId,
        filePath = filePath,
        addedAtMillis = stagedAtMillis,
        takenAtMillis = takenAtMillis,
        latitude = latitude,
        longitude = longitude,
        positionPointIndex = positionPointIndex,
        positionApproximate = positionApproximate,
        contentHash = contentHash,
        sourceDisplayName = source.displayName,
        sourceRelativePath = source.relativePath,
        sourceDateTakenMillis = source.dateTakenMillis,
        takenAtZoneCertain = takenAtZoneCertain,
        storageMode = storageMode,
        lastResolvedUri = sourceUri,
        caption = caption,
        shownOnMap = shownOnMap,
    ).withAdjustments(adjustments)

/** Efface les fichiers en transit de photos en attente abandonnées ; la base n'est pas touchée. */
fun LoggedTrackRepository.discardPendingPhotos(adds: List<PendingPhotoAdd>) {
    adds.forEach { File(context.filesDir, it.transitPath).delete() }
}

/** Efface tout fichier en transit dont le chemin n'est pas dans [keep]. */
fun LoggedTrackRepository.purgePhotoTransit(keep: Set<String>) {
    // keep holds paths of the form PHOTO_TRANSIT_DIR/name. When the directory is missing,
    // listFiles returns null and nothing is deleted.
    File(context.filesDir, PHOTO_TRANSIT_DIR).listFiles()?.forEach { file ->
        if ("$PHOTO_TRANSIT_DIR/${file.name}" !in keep) file.delete()
    }
}
