package com.telvino.app.settings

import android.content.Context
import androidx.annotation.StringRes
import com.telvino.app.R
import com.telvino.app.data.operations.ExclusiveOperation
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.operations.exclusiveOperationRefusalMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Étape d'une longue opération sur les données, avec le titre de sa progression. */
enum class DataOperationPhase(@StringRes val titleRes: Int) {
    PHOTO_PURGE(R.string.photo_purge_progress_title),
    PHOTO_RECOVERY(R.string.photo_recovery_progress_title),
    PHOTO_RECOMPRESS(R.string.storage_usage_recompression_progress_title),
    BACKUP(R.string.backup_progress_title),
    RESTORE_EXTRACTION(R.string.restore_extraction_progress_title),
    RESTORE_REPLACEMENT(R.string.restore_replacement_progress_title),
}

/** Avancement d'une longue opération ; [total] est null tant qu'il n'est pas connu. */
data class DataOperationProgress(
    val phase: DataOperationPhase,
    val done: Int,
    val total: Int?,
)

/**
 * Lance [block] hors du fil principal comme [operation] exclusive : si une autre opération
 * tourne, ou si [block] échoue, [onError] reçoit le message à montrer. [onEnd] suit toujours,
 * verrou libéré.
 */
internal fun CoroutineScope.launchExclusive(
    context: Context,
    operation: ExclusiveOperation,
    onError: (String) -> Unit,
    onEnd: () -> Unit = {},
    block: suspend CoroutineScope.() -> Unit,
) {
    if (!ExclusiveOperations.tryStart(operation)) {
        onError(exclusiveOperationRefusalMessage(context))
        return
    }
    launch {
        try {
            withContext(Dispatchers.IO, block)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e.message ?: e.toString())
        } finally {
            ExclusiveOperations.finish(operation)
            onEnd()
        }
    }
}
