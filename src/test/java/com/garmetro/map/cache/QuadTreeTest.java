package com.garmetro.map.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuadTreeTest {

  private static List<String> ids(List<PoiNode> nodes) {
    List<String> ids = new ArrayList<>();
    for (PoiNode n : nodes) {
      ids.add(n.data.poiId);
    }
    return ids;
  }

  @Test
  public void areaAndCityMarkersShowOnlyInsideTheScreenAndTheirZoomRange() {
    ArrayList<PoiNode> nodes = new ArrayList<>();
    nodes.add(new PoiNode(36.5f, 127.9f, 3, 6, new TypedPoi("kr", "韩国", TypedPoi.AREA)));
    nodes.add(new PoiNode(37.56f, 126.97f, 7, 12, new TypedPoi("seoul", "首尔", TypedPoi.CITY)));
    nodes.add(new PoiNode(35.18f, 129.07f, 7, 12, new TypedPoi("busan", "釜山", TypedPoi.CITY)));
    nodes.add(new PoiNode(-17.7f, 178.0f, 5, 12, new TypedPoi("fiji", "斐济", TypedPoi.AREA)));
    QuadTree tree = new QuadTree("Area");
    tree.buildTree(nodes, new BoundingBox(-180f, 90f, 180f, -90f), 0);
    tree.trimToSize();

    BoundingBox korea = new BoundingBox(124f, 39f, 131f, 33f);
    assertEquals(List.of("kr"), ids(tree.queryPois(korea, 5)));
    List<String> cities = ids(tree.queryPois(korea, 8));
    assertEquals(2, cities.size());
    assertTrue(cities.containsAll(List.of("seoul", "busan")));
    // Only Seoul is on a screen over the capital region.
    assertEquals(List.of("seoul"), ids(tree.queryPois(new BoundingBox(126f, 38f, 128f, 37f), 8)));
    // Below every marker's zoom nothing shows.
    assertTrue(tree.queryPois(korea, 2).isEmpty());
    // A screen across the antimeridian (left 170, right -170) still finds Fiji.
    assertEquals(List.of("fiji"), ids(tree.queryPois(new BoundingBox(170f, -10f, -170f, -25f), 6)));
  }
}
