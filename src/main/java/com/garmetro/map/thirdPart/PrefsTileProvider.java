package com.garmetro.map.thirdPart;

import android.content.Context;
import android.content.SharedPreferences;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The osmdroid tile provider that starts on the tile source named under "tilesource" in the
 * given preferences (the name the map stores when it pauses); an unknown or missing name gives
 * the default source.
 */
public class PrefsTileProvider extends MapTileProviderBasic {

    public PrefsTileProvider(Context context, SharedPreferences prefs) {
        super(context, tileSourceOf(prefs));
    }

    private static ITileSource tileSourceOf(SharedPreferences prefs) {
        String name = prefs.getString("tilesource", TileSourceFactory.DEFAULT_TILE_SOURCE.name());
        return TileSourceFactory.containsTileSource(name)
                ? TileSourceFactory.getTileSource(name) : TileSourceFactory.DEFAULT_TILE_SOURCE;
    }
}
