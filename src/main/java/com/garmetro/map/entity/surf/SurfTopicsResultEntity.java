/*
 * Holds a page of surf topics on top of the shared result fields; each topic is a topic string
 * with a list of image strings.
 */
package com.garmetro.map.entity.surf;

import com.garmetro.map.entity.SurfResultBaseEntity;

import java.util.List;

public class SurfTopicsResultEntity extends SurfResultBaseEntity {

    public List<SurfTopicEntity> topics;

    public static class SurfTopicEntity {
        public String topic;
        public List<String> images;
    }

}
