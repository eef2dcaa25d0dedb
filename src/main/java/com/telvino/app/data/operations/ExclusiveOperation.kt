/*
 * Lists the operations that ExclusiveOperations allows only one at a time, whatever their kind;
 * each constant carries the string resource shown as its label in the refusal message.
 */
package com.telvino.app.data.operations

import androidx.annotation.StringRes
import com.telvino.app.R

enum class ExclusiveOperation(@StringRes val labelRes: Int) {
    BACKUP(R.string.exclusive_operation_backup_label),
    RESTORE(R.string.exclusive_operation_restore_label),

    /**
     * Photo steps are separate constants, yet tryStart still refuses any of them while a backup,
     * restore or import runs.
     */
    PHOTO_IMPORT(R.string.exclusive_operation_photo_import_label),
    PHOTO_COMMIT(R.string.exclusive_operation_photo_commit_label),
    PHOTO_PURGE(R.string.exclusive_operation_photo_purge_label),
    PHOTO_RECOMPRESS(R.string.exclusive_operation_photo_recompress_label),
    PHOTO_RECOVERY(R.string.exclusive_operation_photo_recovery_label),

    JOURNAL_IMPORT(R.string.exclusive_operation_journal_import_label),
    PLANIFICATION_IMPORT(R.string.exclusive_operation_planification_import_label)
}
