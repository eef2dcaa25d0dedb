/*
 * Lists the cases that confirmName handles when a name is validated.
 */
package com.telvino.app.gpximport

enum class NameDialogPurpose { FIRST_SAVE, RENAME, RENAME_FROM_LIST, DUPLICATE, SAVE_THEN_CLOSE }
