package com.telvino.app.journal

import com.telvino.app.ui.map.MapLayer

/**
 * When [nonFreeDisabled] is set, the satellite layer is replaced by the hiking layer; any other layer
 * is kept as is.
 */
internal fun effectiveLayer(layer: MapLayer, nonFreeDisabled: Boolean): MapLayer =
    if (nonFreeDisabled && (layer == MapLayer.SATELLITE)) MapLayer.HIKING else layer
