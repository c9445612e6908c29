/*
 * Category configuration for a city or area, split into main and sub lists; each category carries
 * display data, a link and action, and free-form string params.
 */
package com.garmetro.map.entity;

import java.util.HashMap;
import java.util.List;

public class CategoryConfigEntity {
    public String citycode;
    public String areacode;

    public List<CategoryEntity> main;
    public List<CategoryEntity> sub;

    public static class CategoryEntity {

        public String icon;
        public String name;
        public String topic;

        public String area;
        public String city;
        public String mp_id;
        public String post_id;
        public String url;
        public String action;
        public String type;
        public String type_name;
        public String path;
        public String default_order;

        public HashMap<String,String> params;
    }

}
