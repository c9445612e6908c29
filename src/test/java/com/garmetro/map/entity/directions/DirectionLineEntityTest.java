package com.garmetro.map.entity.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSON;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectionLineEntityTest {

  private static DirectionLineEntity line(String json) {
    return DirectionLineEntity.parseJson(JSON.parseObject(json));
  }

  @Test
  public void whiteMissingOrBadLineColoursFallBackToTheDefaultAndNamesNeverNull() {
    DirectionLineEntity noColour = line("{\"name\":\"2号线\",\"vehicle\":{\"name\":\"地铁\",\"icon\":\"fa-vehicle-subway\"}}");
    DirectionLineEntity white = line("{\"name\":\"2号线\",\"color\":\"#ffffff\",\"vehicle\":{\"name\":\"地铁\"}}");
    DirectionLineEntity bad = line("{\"name\":\"2号线\",\"color\":\"green-ish\",\"vehicle\":{\"name\":\"地铁\"}}");
    DirectionLineEntity green = line("{\"name\":\"2号线\",\"short_name\":\"2\",\"color\":\"#00a84d\",\"vehicle\":{\"name\":\"地铁\"}}");

    assertEquals(noColour.getColor(), white.getColor());
    assertEquals(noColour.getColor(), bad.getColor());
    assertNotEquals(noColour.getColor(), green.getColor());

    assertEquals("", noColour.getShortName());
    assertEquals("2号线", noColour.getFullLineName());
    assertEquals("[2]2号线", green.getFullLineName());
    assertEquals("地铁", white.getVehicle().getName());
    assertEquals("fa-vehicle-subway", noColour.getVehicle().getIcon());
  }

  @Test
  public void aFareOfOnePointOneShowsAsOnePointOne() {
    DirectionFareEntity fare = DirectionFareEntity.parseJson(JSON.parseObject(
        "{\"currency\":\"CNY\",\"value\":1.1,\"text\":\"¥1.1\",\"text_format\":\"{C}{V}\",\"currency_text\":\"¥\"}"));
    assertEquals("¥1.1", fare.getFare());
  }
}
