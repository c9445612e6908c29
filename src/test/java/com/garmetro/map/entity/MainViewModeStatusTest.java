package com.garmetro.map.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.constants.MainViewMode;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainViewModeStatusTest {

    private final List<Object> published = new ArrayList<>();
    private final EventObserver observer = (event, data) -> published.add(data);

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    @Test
    public void onlyKnownCitiesAreTakenAndOnlyARealChangeIsPublished() {
        EventPublisher.addObserver(observer, "SelectedCityChanged");
        try {
            MainViewModeStatus status = new MainViewModeStatus(MainViewMode.SURF, "shouer", false, null);

            status.setCityCode("atlantis", "search");
            assertEquals("shouer", status.getCityCode());
            assertNull(status.getPrevCityCode());
            assertEquals(0, published.size());

            // The first accepted call moves prev even for the same city, and publishes the mode.
            status.setCityCode("shouer", "search");
            assertEquals("shouer", status.getPrevCityCode());
            assertEquals(1, published.size());
            assertEquals(MainViewMode.SURF.getValue(), published.get(0));

            status.setCityCode("shouer", "search");
            assertEquals(1, published.size());

            status.setCityCode("fushan", "drag_map");
            assertEquals("fushan", status.getCityCode());
            assertEquals("shouer", status.getPrevCityCode());
            assertEquals("kr", status.getAreaCode());
            assertEquals("drag_map", status.getChangeCityType());
            assertEquals(2, published.size());
            assertEquals("fushan", MainMapStatusManager.getInstance().getViewedCities(5).get(0).citycode);
        } finally {
            EventPublisher.removeObserver(observer);
        }
    }
}
