/*
 * Callback that receives the new data whenever the data it observes changes.
 */
package com.garmetro.map.entity;

public interface DataChangeListener<Data> {

    void dataChanged(Data data);
}
