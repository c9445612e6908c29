package com.garmetro.map.host;

import com.garmetro.map.standin.server.StandinServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in backend before the first test of the run (Surefire's "listener"), so
 * AppConstants reads the server's address whichever test loads it first.
 */
public final class StandinServerListener extends RunListener {
  @Override
  public void testRunStarted(Description description) {
    StandinServer.ensureStarted();
  }
}
