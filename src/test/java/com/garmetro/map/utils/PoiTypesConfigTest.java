package com.garmetro.map.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garmetro.map.cache.TypedPoi;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PoiTypesEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiTypesConfigTest {

  @Test
  public void bundledTypesLoadAndUnknownTypesFallBackToTheDefaultEntry() {
    PoiTypesConfig config = PoiTypesConfig.getInstance();

    PoiTypesEntity sight = config.getConfigForType("sight");
    assertEquals("show_detail", sight.category);
    assertEquals("景点", sight.name);
    // Anything the config does not know is shown as the app's own default type.
    assertSame(config.getConfigForType(PoiTypesConfig.DEFAULT_TYPE), config.getConfigForType("no_such_type"));
    assertFalse(config.isKnownType(PoiTypesConfig.DEFAULT_TYPE));
    assertTrue(config.isKnownType("restaurant"));
    // "my location" is always the built-in entry.
    assertEquals("我的位置", config.getConfigForType(PoiTypesConfig.MY_LOCATION_TYPE).name);

    assertEquals("sight", new TypedPoi("p1", "景福宫", "sight").getType());

    FeatureEntity station = new FeatureEntity();
    station.properties.type = "subway_station";
    assertTrue(PoiTypesConfig.isInfoCategory(station));
    FeatureEntity cafe = new FeatureEntity();
    cafe.properties.type = "cafe";
    assertFalse(PoiTypesConfig.isInfoCategory(cafe));
  }
}
