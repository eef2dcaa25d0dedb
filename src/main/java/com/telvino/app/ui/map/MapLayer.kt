package com.telvino.app.ui.map

import androidx.annotation.StringRes
import com.telvino.app.R
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/** Fonds de carte proposés ; le choix est enregistré par nom (MapLayerPreferences). */
enum class MapLayer(@StringRes val labelRes: Int, val tileSource: ITileSource) {
    STANDARD(R.string.map_layer_standard_label, TileSourceFactory.MAPNIK),
    HIKING(R.string.map_layer_hiking_label, TileSourceFactory.OpenTopo),
    SATELLITE(R.string.map_layer_satellite_label, EsriWorldImagery),
}

/**
 * Esri World Imagery. Its tile URLs put the row before the column (`z/y/x`), unlike the `z/x/y`
 * that XYTileSource builds. The notice repeats map_layer_satellite_attribution_text, since a tile
 * source holds plain text.
 */
private object EsriWorldImagery : XYTileSource(
    "Esri.WorldImagery", 0, 19, 256, "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
    "Imagerie © Esri, Maxar, Earthstar Geographics",
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) +
            "/" + MapTileIndex.getX(pMapTileIndex)
}
