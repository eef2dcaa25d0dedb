package com.telvino.app.ui.startup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telvino.app.R
import com.telvino.app.journal.TelvinoReview
import com.telvino.app.ui.journal.TelvinoDetectedDialog

/**
 * Gate bloquant piloté par le ViewModel du backfill élévation : tant que l'état n'est
 * pas prêt, on affiche un fond vide (vérification), la progression du backfill, ou la
 * question de telvino détecté à trancher. [content] n'est affiché qu'une fois l'état
 * prêt.
 *
 * Le fond plein est dessiné sous chaque fenêtre pour ne jamais laisser voir le
 * contenu tant que le gate est actif.
 *
 * Gate **non annulable** (back et clic extérieur ignorés).
 */
@Composable
fun ElevationBackfillGate(
    modifier: Modifier = Modifier,
    model: ElevationBackfillViewModel = viewModel(),
    content: @Composable () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Binding to current allows smart casts to read fields of Running and Reviewing, which the delegated
    // property does not allow.
    when (val current = state) {
        // content is composed only here, so leaving Ready removes it from composition along with
        // its remembered state.
        ElevationBackfillViewModel.State.Ready -> content()
        ElevationBackfillViewModel.State.Checking ->
            Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        is ElevationBackfillViewModel.State.Running -> {
            Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
            // With an empty dismiss handler, both dismiss flags off and no confirm button, the
            // dialog cannot be closed from the UI; it disappears only when the state leaves
            // Running.
            AlertDialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
                confirmButton = {},
                title = { Text(stringResource(R.string.msg_elevation_backfill_title)) },
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Indeterminate spinner; the counts in the text carry the actual progress.
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            strokeWidth = 3.dp,
                        )
                        // The string resource receives done then total as its format arguments, in
                        // that order.
                        Text(stringResource(R.string.msg_elevation_backfill_progress, current.done, current.total))
                    }
                },
            )
        }
        is ElevationBackfillViewModel.State.Reviewing -> {
            Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
            // The lambdas are remembered per model, so the dialog receives the same callbacks
            // across recompositions and gets new ones only when the model changes.
            TelvinoDetectedDialog(
                question = current.question,
                onSplit = remember(model) { { model.answerTelvinoQuestion(TelvinoReview.Answer.SPLIT) } },
                onPause = remember(model) { { model.answerTelvinoQuestion(TelvinoReview.Answer.PAUSE) } },
            )
        }
    }
}
