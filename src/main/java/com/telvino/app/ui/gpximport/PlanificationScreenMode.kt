package com.telvino.app.ui.gpximport

/**
 * Mode d'affichage de l'écran de planification.
 */
internal enum class PlanificationScreenMode {
    /** Aucune liste encore publiée. */
    LOADING,

    /** Liste publiée et vide : aucun morceau. */
    EMPTY,

    /** Aucun morceau sélectionné : galerie pleine largeur. */
    BANK,

    /** Un morceau est sélectionné : vue détail. */
    DETAIL,
}
