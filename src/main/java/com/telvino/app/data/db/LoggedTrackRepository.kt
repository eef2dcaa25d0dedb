package com.telvino.app.data.db

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.telvino.app.data.gpx.DaySegmentAggregate
import com.telvino.app.data.gpx.DetectedTelvino
import com.telvino.app.data.gpx.GpxParser
import com.telvino.app.data.gpx.JournalDayStats
import com.telvino.app.data.gpx.PaceBandSum
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.gpx.TrackStats
import com.telvino.app.data.gpx.TrackStatsParameters
import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.Segment
import com.telvino.app.data.model.TrackPoint
import com.telvino.app.data.model.TrekDayDates
import com.telvino.app.data.photo.PhotoAdjustments
import com.telvino.app.data.prefs.SettingsPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

/**
 * Shared atomic counter, so threads never get the same id: -1, -2, -3...
 */
private val pendingPhotoDisplayIds = AtomicLong(0)

// Negative ids keep pending photos apart from stored ones.
internal fun nextPendingPhotoDisplayId(): Long = -pendingPhotoDisplayIds.incrementAndGet()

/**
 * Le journal : traces parcourues, leurs journées (fichiers GPX bruts et statistiques), étiquettes,
 * notes et photos. Les opérations de photos plus longues (ajout depuis la galerie, purge,
 * recompression, récupération) s'ajoutent en fonctions d'extension, d'où [context], [database] et
 * [dao] internes. Les chemins des photos sont relatifs au dossier des fichiers de l'app.
 */
class LoggedTrackRepository(context: Context) {

    internal val context: Context = context.applicationContext
    internal val database: TelvinoDatabase = TelvinoDatabase.get(context)
    internal val dao: LoggedTrackDao = database.loggedTrackDao()
    private val settings = SettingsPreferences(this.context)

    data class PhotoRecompressionReport(val recompressed: Int, val kept: Int, val alreadyReduced: Int)

    data class PhotoRecoveryReport(val recovered: Int, val modified: Int, val notFound: Int)

    /** Une journée prête à ranger, avec ses allures et ses stats (durée estimée comprise). */
    private class DayRow(val day: LoggedTrackDayEntity, val paces: List<PaceBandSum>, val stats: TrackStats?)

    /** Les traces, la plus récente d'abord. */
    suspend fun list(): List<LoggedTrackEntity> = dao.listTracks()

    suspend fun get(id: String): LoggedTrackEntity? = dao.getTrack(id)

    suspend fun rename(id: String, name: String) = dao.renameTrack(id, name)

    suspend fun updateNote(id: String, note: String) = dao.updateNote(id, note)

    suspend fun addTag(trackId: String, tag: String) = dao.insertTag(LoggedTrackTagEntity(trackId = trackId, tag = tag))

    suspend fun removeTag(trackId: String, tag: String) = dao.deleteTag(trackId, tag)

    /** Les étiquettes de chaque trace ; une trace sans étiquette est absente. */
    suspend fun tagsByTrackId(): Map<String, List<String>> = dao.allTags().groupBy({ it.trackId }, { it.tag })

    suspend fun trackIdsWithPhotos(): Set<String> = dao.trackIdsWithPhotos().toSet()

    /** Les allures enregistrées du journal, par bande de pente : la référence de l'analyse. */
    suspend fun paceReference(): List<PaceBandSum> = dao.paceBandSums()

    suspend fun allDaysByTrackId(): Map<String, List<LoggedTrackDayEntity>> =
        dao.allDays().groupBy { it.trackId }.mapValues { (_, days) -> days.sortedWith(DayIndexComparator()) }

    /** Efface la trace (ses journées, étiquettes et photos suivent), ses photos et les GPX qu'elle seule utilisait. */
    suspend fun delete(id: String) {
        val days = dao.daysForTrack(id)
        val photos = dao.photosForTrack(id)
        dao.deleteTrack(id)
        val stillUsed = dao.allDays().map { it.rawGpxFilePath }.toSet()
        withContext(Dispatchers.IO) {
            photos.forEach { photoFile(it).delete() }
            days.map { it.rawGpxFilePath }.distinct().filterNot { it in stillUsed }
                .forEach { LoggedTrackGpxStore.delete(context, it) }
        }
    }

    /** La trace entière, journées bout à bout, ou null si l'id est inconnu. */
    suspend fun open(id: String): HikeTrack? {
        val entry = dao.getTrack(id) ?: return null
        val days = dao.daysForTrack(id).sortedWith(DayIndexComparator())
        return withContext(Dispatchers.IO) { HikeTrack(entry.name, DayPoints.readAll(context, days).flatten()) }
    }

    /** La trace avec ses journées, un segment par journée et ses bivouacs gardés ; null si l'id est inconnu. */
    suspend fun openDetail(id: String): LoggedTrackDetail? {
        val entry = dao.getTrack(id) ?: return null
        val days = dao.daysForTrack(id).sortedWith(DayIndexComparator())
        val calibration = settings.activeCalibration.first()
        return withContext(Dispatchers.IO) {
            val dayPoints = DayPoints.readAll(context, days)
            val stops = mutableListOf<Int>()
            var offset = 0
            val segments = days.zip(dayPoints).map { (day, points) ->
                val stats = JournalDayStats.of(points, calibration, refusedStops = day.refusedStops())
                stats.bivouacs.mapTo(stops) { offset + it.stopIndex }
                offset += points.size
                Segment(points, stats.stats)
            }
            LoggedTrackDetail(entry, HikeTrack(entry.name, dayPoints.flatten()), segments, days, stops)
        }
    }

    /**
     * Lit chaque source comme une journée et les range dans l'ordre de leurs heures de départ
     * ([ImportDayOrdering]). Lève une exception sur un fichier illisible.
     */
    suspend fun prepareImport(cr: ContentResolver, sources: List<Uri>, calibration: SpeedCalibration): PreparedImport =
        withContext(Dispatchers.IO) {
            require(sources.isNotEmpty()) { "Aucun fichier à importer" }
            val files = sources.map { uri ->
                val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(uri.toString())
                Triple(uri, bytes, GpxParser.parse(ByteArrayInputStream(bytes)))
            }
            val ordered = ImportDayOrdering.orderIndices(files.map { it.third.points.firstOrNull()?.time }).map { files[it] }
            val stats = ordered.map { (_, _, track) -> JournalDayStats.of(track.points, calibration) }
            val days = ordered.zip(stats) { (_, bytes, _), day ->
                PreparedDay(
                    rawGpx = bytes.toString(Charsets.UTF_8),
                    contentHash = sha256(bytes),
                    startedAtMillis = day.startedAtMillis,
                    elapsedSeconds = day.elapsedSeconds,
                    segmentAggregate = day.sums.aggregate,
                    maxElevationMeters = day.maxElevationMeters,
                    lastPointElevationMeters = day.lastPointElevationMeters,
                    distanceMeters = day.stats.distanceMeters,
                    elevationGainMeters = day.stats.elevationGainMeters,
                    elevationLossMeters = day.stats.elevationLossMeters,
                    pausedSeconds = day.sums.pausedSeconds,
                    paceBands = day.sums.paceBands,
                    bivouacs = day.bivouacs,
                    elevationAvailable = day.stats.elevationAvailable,
                )
            }
            val (firstUri, _, firstTrack) = ordered.first()
            val entity = LoggedTrackEntity(
                id = UUID.randomUUID().toString(),
                name = firstTrack.name?.takeIf { it.isNotBlank() } ?: displayName(cr, firstUri),
                startedAt = days.firstNotNullOfOrNull { it.startedAtMillis } ?: System.currentTimeMillis(),
                contentHash = days.singleOrNull()?.contentHash
                    ?: sha256(days.joinToString(",") { it.contentHash }.toByteArray()),
                distanceMeters = stats.sumOf { it.stats.distanceMeters },
                elevationGainMeters = stats.sumOf { it.stats.elevationGainMeters },
                elevationLossMeters = stats.sumOf { it.stats.elevationLossMeters },
                pointCount = ordered.sumOf { it.third.points.size },
                estimatedDurationMinutes = stats.sumOf { it.stats.estimatedDurationMinutes },
                statsVersion = TrackStatsParameters.ALGORITHM_VERSION,
            )
            PreparedImport(entity, days)
        }

    /**
     * Une trace déjà au journal qui ressemble à l'import : même contenu, même départ et même
     * distance à peu près, ou des journées aux mêmes dates.
     */
    suspend fun findDuplicate(prepared: PreparedImport): DuplicateMatch? {
        val tracks = dao.listTracks()
        val daysByTrack = dao.allDays().groupBy { it.trackId }
        val incoming = prepared.entity
        val incomingHashes = prepared.days.map { it.contentHash }.toSet()
        tracks.firstOrNull { track ->
            track.contentHash == incoming.contentHash ||
                daysByTrack[track.id].orEmpty().map { it.contentHash }.toSet() == incomingHashes
        }?.let { return DuplicateMatch.Exact(it) }
        if (prepared.days.firstOrNull()?.startedAtMillis != null) {
            tracks.firstOrNull { track ->
                abs(track.startedAt - incoming.startedAt) <= PROBABLE_START_TOLERANCE_MILLIS &&
                    abs(track.distanceMeters - incoming.distanceMeters) <=
                    PROBABLE_DISTANCE_TOLERANCE * maxOf(track.distanceMeters, incoming.distanceMeters)
            }?.let { return DuplicateMatch.Probable(it) }
        }
        val zone = ZoneId.systemDefault()
        val incomingDates = prepared.days.map { TrekDayDates.ofStartAndElapsed(listOf(it.startedAtMillis to it.elapsedSeconds), zone) }
        return tracks.map { track ->
            val dates = TrekDayDates.ofStartAndElapsed(daysByTrack[track.id].orEmpty().map { it.startedAtMillis to it.elapsedSeconds }, zone).toSet()
            track to incomingDates.count { day -> day.any(dates::contains) }
        }.filter { it.second > 0 }.maxByOrNull { it.second }
            ?.let { (track, shared) -> DuplicateMatch.SharedDay(track, shared, prepared.days.size) }
    }

    /** Range l'import tel quel, une ligne par journée ; rend l'id de la trace. */
    suspend fun commitImport(prepared: PreparedImport): String =
        commitImportReviewed(prepared, emptyMap(), prepared.entity.telvinoReviewVersion, emptyMap())

    /**
     * Range l'import en découpant chaque journée à ses bivouacs acceptés et en gardant ses arrêts
     * refusés, par position de journée ; rend l'id de la trace.
     */
    suspend fun commitImportReviewed(
        prepared: PreparedImport,
        splitsByDayPosition: Map<Int, List<DetectedTelvino>>,
        reviewVersion: Int,
        pausesByDayPosition: Map<Int, List<DetectedTelvino>>,
    ): String {
        val trackId = prepared.entity.id
        val rows = withContext(Dispatchers.IO) {
            prepared.days.flatMapIndexed { position, day ->
                val path = LoggedTrackGpxStore.write(context, day.rawGpx, day.contentHash)
                val splits = splitsByDayPosition[position].orEmpty()
                val refused = pausesByDayPosition[position].orEmpty().map { it.stopIndex }.toSet()
                val template = LoggedTrackDayEntity(trackId = trackId, dayIndex = 0, rawGpxFilePath = path, contentHash = day.contentHash)
                if (splits.isEmpty() && refused.isEmpty()) {
                    listOf(DayRow(day.toDayEntity(template), day.paceBands, null))
                } else {
                    pieces(template, DayPoints.parse(day.rawGpx, template), splits, refused, SpeedCalibration.DEFAULT)
                }
            }
        }
        database.withTransaction {
            dao.insertTrack(prepared.entity.copy(telvinoReviewVersion = reviewVersion))
            rows.forEachIndexed { index, row -> insertRow(row, index) }
        }
        return trackId
    }

    /**
     * Applique une revue de bivouacs à une trace rangée : découpe les journées nommées dans
     * [splitsByDayId], ajoute aux autres leurs arrêts refusés, renumérote les journées et note la
     * version de revue. Vrai si une journée a changé.
     */
    suspend fun applyTelvinoReview(
        trackId: String,
        splitsByDayId: Map<Long, List<DetectedTelvino>>,
        reviewVersion: Int,
        pausesByDayId: Map<Long, List<DetectedTelvino>>,
    ): Boolean = database.withTransaction {
        val track = dao.getTrack(trackId) ?: return@withTransaction false
        fun refusedOf(day: LoggedTrackDayEntity) = day.refusedStops() + pausesByDayId[day.id].orEmpty().map { it.stopIndex }
        var changed = false
        var index = 0
        for (day in dao.daysForTrack(trackId).sortedWith(DayIndexComparator())) {
            val splits = splitsByDayId[day.id].orEmpty()
            if (splits.isEmpty()) {
                if (day.dayIndex != index) dao.updateDay(day.copy(dayIndex = index))
                index++
                continue
            }
            val rows = pieces(day, DayPoints.read(context, day), splits, refusedOf(day), SpeedCalibration.DEFAULT)
            dao.deleteDay(day.id)
            rows.forEach { insertRow(it, index++) }
            changed = true
        }
        for (day in dao.daysForTrack(trackId).sortedWith(DayIndexComparator())) {
            val refused = refusedOf(day)
            if (day.id !in pausesByDayId || refused == day.refusedStops()) continue
            updateRow(recomputed(day, DayPoints.read(context, day), refused, SpeedCalibration.DEFAULT))
            changed = true
        }
        dao.updateTrack(track.copy(telvinoReviewVersion = reviewVersion))
        changed
    }

    /** [applyTelvinoReview], les journées étant désignées par leur position dans la trace. */
    suspend fun applyTelvinoReviewByDayPosition(
        trackId: String,
        splitsByDayPosition: Map<Int, List<DetectedTelvino>>,
        reviewVersion: Int,
        pausesByDayPosition: Map<Int, List<DetectedTelvino>>,
    ): Boolean {
        val days = dao.daysForTrack(trackId).sortedWith(DayIndexComparator())
        fun <T> byDayId(byPosition: Map<Int, T>): Map<Long, T> =
            byPosition.mapNotNull { (position, value) -> days.getOrNull(position)?.let { it.id to value } }.toMap()
        return applyTelvinoReview(trackId, byDayId(splitsByDayPosition), reviewVersion, byDayId(pausesByDayPosition))
    }

    /**
     * Recalcule les stats des journées des traces calculées par une version antérieure de
     * l'algorithme (ou jamais calculées), puis les totaux de ces traces. [onProgress] reçoit le
     * nombre de traces faites sur le nombre à rattraper, avant chacune.
     */
    suspend fun backfillDenormalizedFields(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        val version = TrackStatsParameters.ALGORITHM_VERSION
        val daysByTrack = dao.allDays().groupBy { it.trackId }
        val calibration = settings.activeCalibration.first()
        val outdated = dao.listTracks().map { it to daysByTrack[it.id].orEmpty().sortedWith(DayIndexComparator()) }
            .filterNot { (track, days) -> track.statsVersion >= version && days.all { it.contentHash != null && it.elevationBackfilled } }
        for ((done, pair) in outdated.withIndex()) {
            val (track, days) = pair
            onProgress(done, outdated.size)
            val rows = withContext(Dispatchers.IO) {
                days.zip(DayPoints.readAll(context, days)) { day, points ->
                    val hash = day.contentHash ?: sha256(LoggedTrackGpxStore.resolve(context, day.rawGpxFilePath).readBytes())
                    recomputed(day.copy(contentHash = hash), points, day.refusedStops(), calibration)
                }
            }
            database.withTransaction {
                rows.forEach { updateRow(it) }
                val current = dao.getTrack(track.id) ?: return@withTransaction
                val stats = rows.mapNotNull { it.stats }
                dao.updateTrack(
                    current.copy(
                        distanceMeters = stats.sumOf { it.distanceMeters },
                        elevationGainMeters = stats.sumOf { it.elevationGainMeters },
                        elevationLossMeters = stats.sumOf { it.elevationLossMeters },
                        estimatedDurationMinutes = stats.sumOf { it.estimatedDurationMinutes },
                        statsVersion = version,
                    ),
                )
            }
        }
    }

    suspend fun listPhotos(trackId: String): List<LoggedTrackPhotoEntity> = dao.photosForTrack(trackId)

    suspend fun allPhotos(): List<LoggedTrackPhotoEntity> = dao.allPhotos()

    suspend fun getPhoto(id: Long): LoggedTrackPhotoEntity? = dao.getPhoto(id)

    suspend fun countAllPhotos(): Int = dao.countPhotos()

    /** Les photos de [photos] dont le fichier a disparu. */
    suspend fun missingPhotoFileIds(photos: List<LoggedTrackPhotoEntity>): Set<Long> =
        withContext(Dispatchers.IO) { photos.filterNot { photoFile(it).exists() }.map { it.id }.toSet() }

    suspend fun countMissingPhotoFiles(): Int = missingPhotoFileIds(dao.allPhotos()).size

    /** Le nombre de photos et la taille de leurs fichiers ; null sans photo. */
    suspend fun photoStorageSummary(): PhotoStorageSummary? {
        val photos = dao.allPhotos().ifEmpty { return null }
        return withContext(Dispatchers.IO) { PhotoStorageSummary(photos.size, photos.sumOf { photoFile(it).length() }) }
    }

    suspend fun deletePhotos(ids: Set<Long>, onStepCommitted: () -> Unit) {
        for (id in ids) {
            val photo = dao.getPhoto(id)
            dao.deletePhoto(id)
            photo?.let { withContext(Dispatchers.IO) { photoFile(it).delete() } }
            onStepCommitted()
        }
    }

    suspend fun updatePhotoAdjustments(adjustments: Map<Long, PhotoAdjustments>, onStepCommitted: () -> Unit) {
        for ((id, adjustment) in adjustments) {
            val crop = adjustment.cropRect
            dao.updatePhotoAdjustments(id, adjustment.normalizedRotationQuarterTurns, crop?.left, crop?.top, crop?.right, crop?.bottom)
            onStepCommitted()
        }
    }

    /** Une légende vide efface la légende. */
    suspend fun updatePhotoCaptions(captions: Map<Long, String>, onStepCommitted: () -> Unit) {
        for ((id, caption) in captions) {
            dao.updatePhotoCaption(id, caption.takeIf { it.isNotBlank() })
            onStepCommitted()
        }
    }

    suspend fun updatePhotoShownOnMap(shown: Map<Long, Boolean>, onStepCommitted: () -> Unit) {
        for ((id, shownOnMap) in shown) {
            dao.updatePhotoShownOnMap(id, shownOnMap)
            onStepCommitted()
        }
    }

    suspend fun updatePhotoPositions(positions: Map<Long, PhotoPositionUpdate>, onStepCommitted: () -> Unit) {
        for ((id, position) in positions) {
            dao.updatePhotoPosition(id, position.pointIndex, position.positionApproximate)
            onStepCommitted()
        }
    }

    /** Le fichier d'une photo ; [LoggedTrackPhotoEntity.filePath] est relatif au dossier des fichiers de l'app. */
    internal fun photoFile(photo: LoggedTrackPhotoEntity): File = File(context.filesDir, photo.filePath)

    private suspend fun insertRow(row: DayRow, dayIndex: Int) {
        val dayId = dao.insertDay(row.day.copy(id = 0, dayIndex = dayIndex))
        dao.insertPaces(row.paces.map { it.toEntity(dayId) })
    }

    /** Met à jour la journée rangée [row] et remplace ses allures. */
    private suspend fun updateRow(row: DayRow) {
        dao.updateDay(row.day)
        dao.deletePaces(row.day.id)
        dao.insertPaces(row.paces.map { it.toEntity(row.day.id) })
    }

    /**
     * Les journées issues de [day] (de points [points]) découpée à [splits], chacune avec ses
     * arrêts refusés pris dans [refused] et ses stats recalculées. Sans découpe, une seule journée
     * aux mêmes bornes.
     */
    private fun pieces(
        day: LoggedTrackDayEntity,
        points: List<TrackPoint>,
        splits: List<DetectedTelvino>,
        refused: Set<Int>,
        calibration: SpeedCalibration,
    ): List<DayRow> {
        if (splits.isEmpty()) return listOf(recomputed(day, points, refused, calibration))
        val offset = day.firstPointIndex ?: 0
        val ranges = DaySplitPlan.fileRanges(points.size, offset, splits)
        val refusedByPiece = DaySplitPlan.refusedStopsByPiece(points.size, splits, refused)
        return ranges.zip(refusedByPiece) { range, pieceRefused ->
            recomputed(
                day.copy(firstPointIndex = range.first, lastPointIndex = range.last),
                points.subList(range.first - offset, range.last - offset + 1),
                pieceRefused,
                calibration,
            )
        }
    }

    /** La journée [day], de points [points], avec les arrêts refusés [refused] et ses stats recalculées. */
    private fun recomputed(
        day: LoggedTrackDayEntity,
        points: List<TrackPoint>,
        refused: Set<Int>,
        calibration: SpeedCalibration,
    ): DayRow {
        val piece = day.copy(refusedTelvinoStops = RefusedTelvinoStops.encode(refused))
        val stats = JournalDayStats.of(points, calibration, refusedStops = refused)
        val update = stats.toDayStatsUpdate(piece.id, piece.contentHash.orEmpty())
        return DayRow(
            piece.withAggregate(update.aggregate).copy(
                contentHash = update.contentHash,
                startedAtMillis = update.startedAtMillis,
                elapsedSeconds = update.elapsedSeconds,
                maxElevationMeters = stats.maxElevationMeters,
                lastPointElevationMeters = stats.lastPointElevationMeters,
                elevationBackfilled = true,
                distanceMeters = update.distanceMeters,
                elevationGainMeters = update.elevationGainMeters,
                elevationLossMeters = update.elevationLossMeters,
                pausedSeconds = update.pausedSeconds,
                elevationAvailable = update.elevationAvailable,
            ),
            update.paceBands,
            stats.stats,
        )
    }

    private fun PreparedDay.toDayEntity(template: LoggedTrackDayEntity): LoggedTrackDayEntity =
        template.withAggregate(segmentAggregate).copy(
            startedAtMillis = startedAtMillis,
            elapsedSeconds = elapsedSeconds,
            maxElevationMeters = maxElevationMeters,
            lastPointElevationMeters = lastPointElevationMeters,
            elevationBackfilled = true,
            distanceMeters = distanceMeters,
            elevationGainMeters = elevationGainMeters,
            elevationLossMeters = elevationLossMeters,
            pausedSeconds = pausedSeconds,
            elevationAvailable = elevationAvailable,
        )

    private fun LoggedTrackDayEntity.withAggregate(aggregate: DaySegmentAggregate) = copy(
        flatCount = aggregate.flatCount,
        flatDistanceMeters = aggregate.flatDistanceMeters,
        flatHours = aggregate.flatHours,
        steepCount = aggregate.steepCount,
        steepDistanceMeters = aggregate.steepDistanceMeters,
        steepGainMeters = aggregate.steepGainMeters,
        steepHours = aggregate.steepHours,
        stoppedHours = aggregate.stoppedHours,
    )

    private fun PaceBandSum.toEntity(dayId: Long) =
        LoggedTrackDayPaceEntity(dayId, band, segmentCount, distanceMeters, movingSeconds)

    /** Le nom affiché du fichier, sans extension. */
    private fun displayName(cr: ContentResolver, uri: Uri): String {
        val name = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        return name.substringBeforeLast('.')
    }

    private companion object {
        /** Écart de départ et part d'écart de distance sous lesquels deux traces sont probablement la même. */
        const val PROBABLE_START_TOLERANCE_MILLIS = 10 * 60 * 1000L
        const val PROBABLE_DISTANCE_TOLERANCE = 0.05
    }
}
