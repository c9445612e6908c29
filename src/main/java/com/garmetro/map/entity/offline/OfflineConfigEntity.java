/*
 * Top-level offline map configuration, holding the list of tile sets.
 */
package com.garmetro.map.entity.offline;

import java.util.List;

public class OfflineConfigEntity {

    public List<OfflineTileSetEntity> tiles_set;
}
