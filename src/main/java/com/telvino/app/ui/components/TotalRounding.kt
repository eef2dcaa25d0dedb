package com.telvino.app.ui.components

/** Arrondi d'affichage d'un total : au plus proche ou tronqué. */
enum class TotalRounding { NEAREST, TRUNCATE }
