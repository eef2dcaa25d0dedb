package com.telvino.app.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.telvino.app.R
import com.telvino.app.data.db.LoggedTrackRepository
import java.text.NumberFormat

/** Une taille en octets, à une décimale au plus, en o, ko, Mo ou Go (puissances de 1000). */
fun formatBytes(context: Context, bytes: Long): String {
    val units = listOf(R.string.settings_format_bytes_o, R.string.settings_format_bytes_ko, R.string.settings_format_bytes_mo, R.string.settings_format_bytes_go)
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1000 && unit < units.lastIndex) {
        value /= 1000
        unit++
    }
    val number = NumberFormat.getNumberInstance().apply { maximumFractionDigits = if (unit == 0) 0 else 1 }.format(value)
    return context.getString(units[unit], number)
}

/** Le bilan d'une recompression, une ligne par compte non nul. */
fun recompressionReportMessage(context: Context, report: LoggedTrackRepository.PhotoRecompressionReport): String =
    reportLines(
        context,
        R.string.storage_usage_recompression_report_none,
        R.plurals.storage_usage_recompression_report_recompressed_line to report.recompressed,
        R.plurals.storage_usage_recompression_report_kept_line to report.kept,
        R.plurals.storage_usage_recompression_report_already_reduced_line to report.alreadyReduced,
    )

/** Les lignes des comptes non nuls (ressources plurielles), ou [noneRes] s'ils sont tous nuls. */
internal fun reportLines(context: Context, noneRes: Int, vararg counts: Pair<Int, Int>): String =
    counts.filter { it.second > 0 }
        .joinToString("\n") { (res, count) -> context.resources.getQuantityString(res, count, count) }
        .ifEmpty { context.getString(noneRes) }

/** Ouvre la page de l'app dans les réglages du système (pour y autoriser une permission bloquée). */
fun openApplicationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
