/*
 * JUnit rule that clears the process-wide singletons Robolectric keeps alive between tests, along
 * with a helper that pumps the paused main looper. reset sets private static fields back to null
 * through reflection, so it depends on those field names. waitFor lets coroutines that resume on
 * the main thread run until a condition holds.
 */
package com.telvino.app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvino.app.data.db.TelvinoDatabase
import com.telvino.app.data.operations.ExclusiveOperations
import com.telvino.app.data.prefs.MapLayerPreferences
import com.telvino.app.data.prefs.settingsDataStoreHolder
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Règle de test : `@get:Rule val app = TestApp()`. Après chaque test, oublie la base, les
 * DataStore et le verrou d'opération, que Robolectric garderait d'un test à l'autre alors que les
 * dossiers de l'app sont neufs.
 */
class TestApp : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    // Before too: work a previous test left running may have reopened them in its own folders.
    override fun before() = reset()

    override fun after() = reset()

    companion object {
        fun reset() {
            // Let go of the base without closing it: a query that a finished test's screen still
            // runs would otherwise fail on the closed base in the middle of the next test.
            TelvinoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            settingsDataStoreHolder.reset()
            MapLayerPreferences.resetCache()
            ExclusiveOperations.resetForTests()
            // viewModel()'s default factory keeps the first test's Application in a static field,
            // so later tests' view models would open that test's folders.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }
}

/** Fait tourner le fil principal, où reprennent les view models, jusqu'à ce que [done] tienne. */
fun waitFor(done: () -> Boolean) {
    // Waits at most 20 s; after that, check throws IllegalStateException with this message.
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs every task queued on the paused main looper before the condition is checked. The 5
        // ms sleep gives background threads time to post more work.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Condition jamais remplie" }
        Thread.sleep(5)
    }
}
