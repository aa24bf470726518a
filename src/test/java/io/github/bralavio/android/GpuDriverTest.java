/*
 * Tests the GPU driver install flow from the launcher. zip builds packages from name and content
 * pairs, Screen.pick hands one to the "Install GPU driver (.zip)" button, and the status text,
 * GpuDriver.folder and GpuDriver.library show what got installed. A refused package must leave the
 * earlier driver in place, and the Turnip rendering row is checked as a cycle of modes.
 */
package io.github.bralavio.android;

import static io.github.bralavio.android.Screen.press;
import static io.github.bralavio.android.Screen.text;
import static io.github.bralavio.android.Screen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
  /**
   * The status line is built from name and driverVersion, as in "Turnip (v25)", and libraryName
   * picks the file that GpuDriver.library returns.
   */
  private static final String META =
      "{\"name\": \"Turnip\", \"driverVersion\": \"v25\", \"libraryName\": \"libvulkan_freedreno.so\"}";

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private LauncherActivity launcher;

  @Before
  public void launch() {
    ShadowEnvironment.addExternalDir("emulated");
    launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
  }

  /** A zip of the given names and contents. */
  private File zip(String... namesAndContents) throws IOException {
    // TemporaryFolder deletes these files after each test.
    File file = temp.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      // The arguments alternate a name and its content.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndContents[i]));
        out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  @Test
  public void installsThePickedDriverAndGoesBackToTheSystemOne() throws Exception {
    // Entries sit under a driver/ folder in the zip, yet the library ends up directly in
    // GpuDriver.folder, so that prefix is dropped.
    Screen.pick(launcher, "Install GPU driver (.zip)",
        zip("driver/meta.json", META, "driver/libvulkan_freedreno.so", "ELF"));
    assertTrue(text(launcher).contains("GPU driver: Turnip (v25)"));
    assertEquals(new File(GpuDriver.folder(launcher), "libvulkan_freedreno.so"), GpuDriver.library(launcher));

    // Going back to the system driver deletes the driver folder and hides its own button.
    press(launcher, "Use the system GPU driver");
    String screen = text(launcher);
    assertTrue(screen, screen.contains("GPU driver: system driver"));
    assertFalse(screen, screen.contains("Use the system GPU driver"));
    assertFalse(GpuDriver.folder(launcher).exists());
  }

  @Test
  public void aRefusedPackageKeepsTheInstalledDriver() throws Exception {
    // A good driver is installed first, so each refusal below can be shown to keep it.
    Screen.pick(launcher, "Install GPU driver (.zip)", zip("meta.json", META, "libvulkan_freedreno.so", "ELF"));

    // A library with no meta.json is refused.
    Screen.pick(launcher, "Install GPU driver (.zip)", zip("libvulkan_freedreno.so", "ELF"));
    String screen = text(launcher);
    assertTrue(screen, screen.contains("This is not a GPU driver package: it has no meta.json naming a driver library."));
    assertTrue(screen, screen.contains("GPU driver: Turnip (v25)"));

    // A meta.json whose library is missing from the zip is refused with the library's name.
    Screen.pick(launcher, "Install GPU driver (.zip)", zip("meta.json", META));
    assertTrue(text(launcher).contains("The driver package does not contain libvulkan_freedreno.so."));

    // 65 empty entries, expected to be refused as too many files.
    String[] many = new String[2 * 65];
    for (int i = 0; i < 65; i++) {
      many[2 * i] = "file" + i;
      many[2 * i + 1] = "";
    }
    Screen.pick(launcher, "Install GPU driver (.zip)", zip(many));
    screen = text(launcher);
    assertTrue(screen, screen.contains("This is not a GPU driver package (too many files)."));
    assertTrue(screen, screen.contains("GPU driver: Turnip (v25)"));
    // No gpu_driver.new folder is left behind after a refusal.
    assertFalse(new File(launcher.getFilesDir(), "gpu_driver.new").exists());
  }

  @Test
  public void turnipRenderingCyclesItsModes() {
    // From automatic, one press gives sysmem, and two more return to automatic, so the row cycles
    // through three modes.
    press(launcher, "Turnip rendering");
    assertEquals("direct (sysmem)", value(launcher, "Turnip rendering"));
    assertEquals("sysmem", GpuDriver.turnipMode(launcher));
    press(launcher, "Turnip rendering");
    press(launcher, "Turnip rendering");
    assertEquals("automatic", value(launcher, "Turnip rendering"));
  }
}
