package com.garmetro.map.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventPublisherTest {

  @Test
  public void eventPublishedInsideCallbackIsDeliveredAfterTheCurrentOneAndRemovedObserversGetNothing() {
    List<String> seen = new ArrayList<>();
    EventObserver second = (event, data) -> seen.add(event + ":" + data);
    EventObserver first = (event, data) -> {
      seen.add(event + ":" + data);
      EventPublisher.publishEvent(EventPublisher.SELECTED_CITY_CHANGED, "seoul");
      seen.add("after-nested-publish");
    };
    EventPublisher.addObserver(first, EventPublisher.AREA_DATA_CHANGED);
    EventPublisher.addObserver(second, EventPublisher.SELECTED_CITY_CHANGED);

    EventPublisher.publishEvent(EventPublisher.AREA_DATA_CHANGED, 1);
    assertEquals(List.of("AreaDataChanged:1", "after-nested-publish", "SelectedCityChanged:seoul"), seen);

    EventPublisher.removeObserver(second);
    EventPublisher.publishEvent(EventPublisher.SELECTED_CITY_CHANGED, "busan");
    assertEquals(3, seen.size());
    EventPublisher.removeObserver(first);
  }
}
