package com.garmetro.map.scratchposts2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class Posts2ScratchTest {
  @Test public void t() throws Exception {
    for (String h : new String[]{"localhost","127.0.0.1","example.com","ckmap-posts.localhost"}) {
      System.out.println("XX " + h + " numeric=" + android.net.InetAddresses.isNumericAddress(h) + " validIP=" + com.alibaba.sdk.android.oss.common.utils.OSSUtils.isValidateIP(h));
    }
  }
}
