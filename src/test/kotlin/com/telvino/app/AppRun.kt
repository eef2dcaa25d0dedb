/*
 * Runs MainActivity once under Robolectric at a fixed phone-sized configuration, to inspect the
 * app rather than to check it. Native graphics mode makes drawing produce real pixels. The run
 * waits until the settings section is shown, prints the whole semantics tree to stdout and saves
 * the window as a PNG. RunApp runs this class through JUnitCore and turns the result into the
 * process exit code.
 */
package com.telvino.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts MainActivity under Robolectric, prints its Compose semantics tree and writes a PNG of
 * the window. Not a test (Surefire runs only *Test classes): [RunApp] runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun {
    /**
     * The rule launches MainActivity before run() starts.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Past the startup gate, which hides the sections while it checks the stored data.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(compose.activity.getString(R.string.settings_screen_title)).fetchSemanticsNodes().isNotEmpty() }
        // The unmerged tree with unlimited depth prints every node, including the ones that
        // merging would fold into their parents.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val root = compose.activity.window.decorView
        // The bitmap takes the decor view's size, so it captures the whole window, system bar
        // areas included.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path comes from the system property apprun.out, or target/apprun/screen.png by
        // default. It is made absolute so the printed path is complete.
        val out = File(System.getProperty("apprun.out", "target/apprun/screen.png")).absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $out")
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppRun::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 only if the run succeeded, so a calling script can tell a failure.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
