/*
 * Groups product search results into local and general sections, each with a title, a list of
 * products, a count and a has_more flag.
 */
package com.garmetro.map.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ProductsResultEntity {

    public static class SearchProductEntity {

        public String title;
        public List<ProductEntity> products;
        public boolean has_more;
        public int count;

        @JSONField(serialize = false)
        public boolean isEmpty() {
            return products == null || products.isEmpty();
        }

    }

    public SearchProductEntity local;
    public SearchProductEntity general;
}
