/*
 * Named group of offline tiles, with a pinyin form of its name, as listed in the offline config's
 * tiles_set.
 */
package com.garmetro.map.entity.offline;

import java.util.List;

public class OfflineTileSetEntity {

    public String tile_set_id;
    public String name;
    public String name_pinyin;
    /**
     * The tiles that belong to this set, each a full OfflineTileEntity.
     */
    public List<OfflineTileEntity> tiles;

    @Override
    public String toString() {
        return "OfflineTileSetEntity{" +
                "tile_set_id='" + tile_set_id + '\'' +
                ", name='" + name + '\'' +
                ", name_pinyin='" + name_pinyin + '\'' +
                ", tiles=" + tiles +
                '}';
    }
}
