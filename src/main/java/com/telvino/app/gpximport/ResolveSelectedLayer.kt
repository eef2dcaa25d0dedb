package com.telvino.app.gpximport

import com.telvino.app.ui.map.MapLayer

/**
 * Le fond réellement rendu : quand `force` est actif, le satellite est remplacé par la carte
 * de randonnée, sans toucher au calque choisi.
 */
internal fun resolveSelectedLayer(chosen: MapLayer, force: Boolean): MapLayer =
    if (force && chosen == MapLayer.SATELLITE) MapLayer.HIKING else chosen
