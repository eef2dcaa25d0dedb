package com.telvino.app.gpximport

// Demande d'ouverture du dialogue de nom : le nom proposé, ce qu'on fera du nom validé
// ([purpose]) et, le cas échéant, le tracé visé.
data class NameDialogRequest(
    val suggestedName: String,
    val purpose: NameDialogPurpose,
    /** Tracé visé ; null par défaut. */
    val targetId: String? = null,
)
