package com.garmetro.map.manager.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garmetro.map.entity.FeatureEntity;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

  @Before
  public void forgetManagersOfEarlierTests() throws Exception {
    Field f = RecordManager.class.getDeclaredField("instances");
    f.setAccessible(true);
    ((Map<?, ?>) f.get(null)).clear();
  }

  private static FeatureEntity poi(String id) {
    FeatureEntity e = new FeatureEntity();
    e.properties.id = id;
    e.properties.title = "POI " + id;
    e.properties.areacode = "kr";
    return e;
  }

  private static List<String> ids(List<FeatureEntity> records) {
    List<String> ids = new ArrayList<>();
    for (FeatureEntity e : records) {
      ids.add(e.properties.id);
    }
    return ids;
  }

  @Test
  public void viewedPoisLoadValidOnesKeepNewestFirstCapAtTwentyAndPersistOnFlush() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File file = context.getFileStreamPath("record_ViewedPoiRecord.json");
    // A stored list with one entry that has no area: it is dropped on load.
    try (FileWriter w = new FileWriter(file)) {
      w.write("[{\"properties\":{\"id\":\"old\",\"areacode\":\"kr\"},\"geometry\":{\"coordinates\":[126.9,37.5]}},"
          + "{\"properties\":{\"id\":\"broken\"}}]");
    }
    RecordManager<FeatureEntity> viewed = RecordManager.viewedPoiRecordManager();
    assertEquals(List.of("old"), ids(viewed.getAllRecords()));

    for (int i = 0; i < 25; i++) {
      viewed.add(poi("p" + i));
    }
    List<String> kept = ids(viewed.getAllRecords());
    assertEquals(20, kept.size());
    assertEquals("p24", kept.get(0));
    assertEquals("p5", kept.get(19));

    // Seeing a POI again moves it to the front instead of adding a second copy.
    viewed.add(poi("p10"));
    assertEquals(20, viewed.getAllRecords().size());
    assertEquals("p10", viewed.getAllRecords().getFirst().properties.id);

    viewed.remove(poi("p24"));
    RecordManager.flushAll();
    JSONArray stored = JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertEquals(19, stored.size());
    assertEquals("p10", stored.getJSONObject(0).getJSONObject("properties").getString("id"));
    assertEquals(ids(viewed.getAllRecords()), ids(stored.toJavaList(FeatureEntity.class)));

    viewed.clearAllRecords();
    RecordManager.flushAll();
    assertEquals(0, JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).size());
  }
}
