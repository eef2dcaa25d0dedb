/*
 * Holds only how many files a multi-file import involves.
 */
package com.telvino.app.journal

data class MultiFileImportChoice(val fileCount: Int)
