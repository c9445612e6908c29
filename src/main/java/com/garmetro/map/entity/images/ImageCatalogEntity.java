/*
 * Data holder for a catalog id and name; the two-argument constructor fills both.
 */
package com.garmetro.map.entity.images;

public class ImageCatalogEntity {
    public String catalog_id;
    public String name;

    public ImageCatalogEntity() {}

    public ImageCatalogEntity(String catalogId, String name) {
        catalog_id = catalogId;
        this.name = name;
    }
}
