/*
 * Shared fixture for the settings tests: the TestApp rule supplies the context, view models come
 * from one ViewModelStore per test instance that is cleared after each test, and helpers seed
 * data. The helpers import a GPX walk into the journal, add photo rows with optional files, and
 * write JPEGs of random pixels.
 */
package com.telvino.app.settings

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.telvino.app.TestApp
import com.telvino.app.data.db.LoggedTrackPhotoEntity
import com.telvino.app.data.db.LoggedTrackRepository
import com.telvino.app.data.gpx.SpeedCalibration
import com.telvino.app.data.photo.PhotoStorageMode
import com.telvino.app.db.DAY1
import com.telvino.app.db.gpx
import com.telvino.app.db.walk
import org.junit.After
import org.junit.Rule
import java.io.File

/** Base des tests des réglages : l'app, ses view models (effacés après chaque test) et des données de départ. */
abstract class SettingsTestBase {
    /**
     * The annotation targets the getter because JUnit needs a public member for a rule, and a
     * Kotlin property's backing field is private; context and repository both read through this
     * rule.
     */
    @get:Rule val app = TestApp()

    val context: Application get() = app.context as Application
    private val store = ViewModelStore()
    /**
     * Lazy, so the repository is built only when a test first uses it, after the rule has set up
     * the app, rather than while the class is being constructed.
     */
    val repository by lazy { LoggedTrackRepository(context) }

    inline fun <reified T : ViewModel> model(): T = modelOf(T::class.java)

    /**
     * Within one test, asking again for the same type returns the cached instance from the shared
     * store; AndroidViewModelFactory is what lets view models that take an Application be built.
     */
    fun <T : ViewModel> modelOf(type: Class<T>): T =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(context))[type]

    /**
     * Clearing the store runs each model's onCleared and cancels its viewModelScope, so no
     * coroutine outlives the test; tests may also call it early to drop their models.
     */
    @After fun clearModels() = store.clear()

    suspend fun importTrack(): String {
        // Writes a walk(30, DAY1) track as GPX into the cache, then runs it through prepareImport
        // and commitImport, returning the new track's id.
        val source = Uri.fromFile(File(context.cacheDir, "trek.gpx").apply { writeText(gpx("Trek", walk(30, DAY1))) })
        return repository.commitImport(repository.prepareImport(context.contentResolver, listOf(source), SpeedCalibration.DEFAULT))
    }

    /** Une photo rangée sous [path] (fichier écrit si [bytes] est donné). */
    suspend fun addPhoto(trackId: String, path: String, bytes: ByteArray?, hash: String, original: File? = null, reduced: Boolean = false): Long {
        // When bytes is null, only the database row is created; parent folders are made first so
        // nested paths such as photos/a.jpg can be written under filesDir.
        bytes?.let { File(context.filesDir, path).apply { parentFile!!.mkdirs() }.writeBytes(it) }
        val mode = if (reduced) PhotoStorageMode.REDUCED else PhotoStorageMode.FULL
        // When original is given, its file URI is stored as lastResolvedUri, and reduced selects
        // the REDUCED storage mode instead of FULL.
        val photo = LoggedTrackPhotoEntity(
            trackId = trackId, filePath = path, addedAtMillis = 1, contentHash = hash,
            lastResolvedUri = original?.let { Uri.fromFile(it).toString() }, storageMode = mode,
        )
        return repository.dao.insertPhoto(photo)
    }

    /** Un JPEG de [width]×[height] aux pixels tirés de [seed]. */
    fun jpeg(name: String, width: Int, height: Int, seed: Int): File {
        val random = kotlin.random.Random(seed)
        // OR-ing 0xFF into the top byte makes every pixel opaque, so only the colour bits are
        // random, and the same seed gives the same pixels on every run.
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
        // Compressed at quality 90 into the cache under name, overwriting any file already there.
        return File(context.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }
}
