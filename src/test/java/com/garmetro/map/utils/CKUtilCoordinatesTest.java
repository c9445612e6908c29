package com.garmetro.map.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CKUtilCoordinatesTest {

  @Test
  public void distanceIsWholeMetresOnTheEllipsoidAndFormatsInMetresThenKilometres() {
    // One degree of latitude at the equator is 110 574 m on WGS-84 (not 111 195 m on a sphere).
    int meridianDegree = CKUtil.getDistanceInMeter(0, 0, 1, 0);
    assertTrue(String.valueOf(meridianDegree), Math.abs(meridianDegree - 110574) <= 2);
    // Seoul City Hall to Gangnam station, about 8.9 km; both overloads agree.
    LatLng cityHall = new LatLng(37.5663, 126.9779);
    LatLng gangnam = new LatLng(37.4979, 127.0276);
    int d = CKUtil.getDistanceInMeter(cityHall, gangnam);
    assertEquals(CKUtil.getDistanceInMeter(37.5663, 126.9779, 37.4979, 127.0276), d);
    assertTrue(String.valueOf(d), d > 8600 && d < 9000);

    assertEquals("999m", CKUtil.getFormattedDistance(999));
    assertEquals("1.0km", CKUtil.getFormattedDistance(1000));
    assertEquals("12.3km", CKUtil.getFormattedDistance(12345));
    assertEquals("850米", CKUtil.getFormattedChineseDistance(850));
    assertEquals("8.9公里", CKUtil.getFormattedChineseDistance(8900));
  }

  @Test
  public void latLngTextRoundTripsAndOnlyRealCoordinatesParse() {
    String text = CKUtil.latLngToFormatString(37.5663, -126.9779);
    assertEquals("37.566300,-126.977900", text);
    LatLng back = CKUtil.formatStringToLatLng(text);
    assertEquals(37.5663, back.getLatitude(), 1e-9);
    assertEquals(-126.9779, back.getLongitude(), 1e-9);

    // What users type: blanks and the full-width comma are accepted.
    LatLng typed = CKUtil.formatStringToLatLng(" 35.1796 ， 129.0756 ");
    assertEquals(35.1796, typed.getLatitude(), 1e-9);
    assertTrue(CKUtil.isValidLatLngString("35.1796,129.0756"));

    assertNull(CKUtil.formatStringToLatLng("91,10"));
    assertNull(CKUtil.formatStringToLatLng("10,181"));
    assertNull(CKUtil.formatStringToLatLng("seoul station"));
    assertNull(CKUtil.formatStringToLatLng("1,2,3"));
    assertFalse(CKUtil.isValidLatLngString("37.5,abc"));
    assertFalse(CKUtil.isValidLatLngString("123.4,56.7"));

    // Coordinates sent to the server keep six decimals whatever the default locale.
    java.util.Locale saved = java.util.Locale.getDefault();
    java.util.Locale.setDefault(java.util.Locale.GERMANY);
    try {
      assertEquals("1.500000", CKUtil.coordToString(1.5));
      assertEquals("14.25", CKUtil.zoomToString(14.25));
    } finally {
      java.util.Locale.setDefault(saved);
    }
    // EXIF degrees/minutes/seconds as decimal degrees.
    assertEquals(31.229166, CKUtil.formatExifLatOrLng("31/1,13/1,4500/100"), 1e-6);
  }
}
