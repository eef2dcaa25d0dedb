@file:JvmName("ExclusiveOperationsKt")

package com.telvino.app.data.operations

import android.content.Context
import com.telvino.app.R

/**
 * Message de refus affiché quand une opération exclusive est déjà en cours,
 * avec le libellé de l'opération courante ou un libellé par défaut.
 */
fun exclusiveOperationRefusalMessage(context: Context): String {
    // The current value is read once. If the slot is already free, the default label is used.
    val operation = ExclusiveOperations.current.value
    val label = operation?.let { context.getString(it.labelRes) }
        ?: context.getString(R.string.journal_error_ongoing_operation_default_label)
    return context.getString(R.string.journal_error_operation_in_progress, label)
}
