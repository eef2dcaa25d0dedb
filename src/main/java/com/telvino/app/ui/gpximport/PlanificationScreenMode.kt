package com.telvino.app.ui.gpximport

/**
 * Mode d'affichage de l'écran de planification.
 */
internal enum class PlanificationScreenMode {
    /** Aucune liste encore publiée. */
    LOADING,

    /** Liste publiée et vide : aucune trace dans la banque. */
    EMPTY,

    /** Aucune trace ouverte : liste de la banque. */
    BANK,

    /** Une trace est ouverte : vue détail. */
    DETAIL,
}
