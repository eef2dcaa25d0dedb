/*
 * Chooses the gallery read permissions by SDK level, and checks whether any of them is held or has
 * been denied for good. Requests add media location on Android 10 and later. Both checks use only
 * the read set, so the location permission never changes isGranted or isPermanentlyDenied. The
 * denial check finds the hosting Activity by unwrapping the context.
 */
package com.telvino.app.data.photo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Accès à la galerie photo : les permissions à demander selon la version d'Android, et l'état
 * de l'accès (accordé, ou refusé sans que le système ne redemande).
 */
object PhotoLibraryPermission {

    /** Permissions à demander ensemble (lecture des images et, dès Android 10, leur position). */
    val requestedPermissions: Array<String>
        get() = readPermissions + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION)
        } else {
            emptyArray()
        }

    private val readPermissions: Array<String>
        get() = when {
            // On Android 14 both full and user-selected access are requested, so partial access
            // alone is enough for isGranted to return true.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** Vrai si la galerie est lisible, fût-ce seulement les photos choisies par l'utilisateur. */
    fun isGranted(context: Context): Boolean = readPermissions.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Vrai si l'accès est refusé et que le système ne le redemandera plus. Sens seulement après
     * une demande : avant la première, le système ne propose pas non plus d'explication.
     */
    fun isPermanentlyDenied(context: Context): Boolean {
        if (isGranted(context)) return false
        val activity = context.findActivity() ?: return false
        // Reports permanent denial only when no read permission calls for a rationale. A context
        // with no Activity behind it gives false instead.
        return readPermissions.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    private fun Context.findActivity(): Activity? {
        var current: Context = this
        // Unwraps ContextWrapper layers until an Activity is found. Any other kind of context ends
        // the search with null.
        while (current !is Activity) current = (current as? ContextWrapper ?: return null).baseContext
        return current
    }
}
