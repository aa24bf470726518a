package io.github.bralavio.android;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way Android does and prints what the launcher shows, in screen order. Not a
 * test: the plain test run skips it; run it with {@code mvn -B test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() {
    // A device has a shared storage volume; Robolectric starts with none.
    File external = ShadowEnvironment.addExternalDir("emulated");
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    System.out.println("Shared storage: " + external);
    for (String line : Screen.lines(launcher.getWindow().getDecorView())) System.out.println(line);
  }
}
