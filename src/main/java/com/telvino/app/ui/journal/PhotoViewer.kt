/*
 * Full-screen photo viewer built from a Dialog and a HorizontalPager; the caller supplies each
 * page's content and an action at the end of the top bar. Each page keeps its own scale and
 * offset: pointerInput gestures write them, and graphicsLayer reads them when drawing through the
 * modifier the page composable receives. ImmersiveBlackWindow hides the system bars once the
 * dialog window exists, and the ShowSystemBarsOnDispose it returns brings them back when the
 * viewer leaves.
 */
package com.telvino.app.ui.journal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.telvino.app.R

/**
 * Visionneuse plein écran sur fond noir, barres système masquées : une page par photo, à
 * feuilleter, chacune agrandie en pinçant et déplacée une fois agrandie. [page] dessine la photo
 * [index] avec le modificateur de zoom reçu ; [topEnd] complète la barre du haut.
 */
@Composable
internal fun PhotoViewer(
    count: Int,
    initialIndex: Int,
    closeDescription: String,
    onDismiss: () -> Unit,
    caption: (Int) -> String? = { null },
    topEnd: @Composable (Int) -> Unit = {},
    page: @Composable (index: Int, modifier: Modifier) -> Unit,
) {
    // decorFitsSystemWindows = false lets the black background draw behind the status and
    // navigation bars; the top row and the caption add bar padding themselves.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        ImmersiveBlackWindow()
        // The page count is read through a lambda; initialIndex only counts when the pager state
        // is first created.
        val pager = rememberPagerState(initialPage = initialIndex) { count }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { index ->
                val scale = remember { mutableFloatStateOf(1f) }
                // Scale and offset are remembered inside each page, so every page opens at scale 1
                // with no offset, and its zoom is lost once the pager disposes that page.
                val offset = remember { mutableStateOf(Offset.Zero) }
                page(
                    index,
                    Modifier.fillMaxSize()
                        .pointerInput(Unit) { zoomableAsyncPhotoGestures(scale, offset) }
                        .graphicsLayer {
                            // The states are read inside graphicsLayer, so zooming and panning
                            // only redraw the layer and do not recompose the page.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                )
            }
            // currentPage drives the counter, the topEnd slot and the caption, so all three follow
            // swipes; the counter is one-based, so page 0 of 5 reads as 1 and 5.
            val current = pager.currentPage
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, closeDescription, tint = Color.White) }
                Text(stringResource(R.string.photo_gallery_page_counter, current + 1, count), color = Color.White, modifier = Modifier.weight(1f))
                topEnd(current)
            }
            // A null or blank caption shows nothing.
            caption(current)?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp))
            }
        }
    }
}

/** Masque les barres système de la fenêtre de la visionneuse tant qu'elle est affichée. */
@Composable
private fun ImmersiveBlackWindow() {
    // The dialog's window is reached through the view's parent as a DialogWindowProvider. When the
    // parent is not one, the bars stay as they are and disposal does nothing.
    val view = LocalView.current
    DisposableEffect(view) {
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window == null) {
            NoOpDisposable()
        } else {
            val controller = WindowCompat.getInsetsController(window, view)
            // With transient behavior, a swipe from the screen edge shows the bars briefly and
            // they hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Returned as the effect result, so the bars return whenever the effect ends, whether
            // the viewer closes or the view changes.
            ShowSystemBarsOnDispose(controller)
        }
    }
}
