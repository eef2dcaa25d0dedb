package com.telvino.app.data.operations

import android.content.Context
import com.telvino.app.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source de vérité mémoire for the current exclusive operation. Singleton
 * mémoire-uniquement : rien n'est persisté.
 *
 * L'arbitrage (try-start) est volontairement strict : une seule opération à la fois, peu
 * importe le type.
 */
object ExclusiveOperations {
    private val _current = MutableStateFlow<ExclusiveOperation?>(null)
    val current: StateFlow<ExclusiveOperation?> = _current.asStateFlow()

    /** Atomique. Retourne faux si une opération est déjà en cours. */
    @Synchronized
    fun tryStart(operation: ExclusiveOperation): Boolean {
        // The check and the set run under the same lock, so two concurrent callers can never both
        // get true.
        if (_current.value != null) return false
        _current.value = operation
        return true
    }

    /** Idempotent : ne libère que si c'est bien l'opération annoncée qui est en cours,
     * évite qu'un finish double libère une opération suivante. */
    @Synchronized
    fun finish(operation: ExclusiveOperation) {
        // A finish for an operation that is not current does nothing, so a late or repeated finish
        // cannot free another operation's slot.
        if (_current.value == operation) {
            _current.value = null
        }
    }

    @Synchronized
    fun resetForTests() {
        _current.value = null
    }
}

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
