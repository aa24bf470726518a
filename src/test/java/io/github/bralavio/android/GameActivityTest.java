/*
 * Checks that starting a game from the launcher writes the settings file and sets the process
 * environment that the native game reads. RecordingOs shadows android.system.Os so that setenv and
 * unsetenv land in a static map the tests inspect. Setup clears that map, seeds a stale
 * SDL_AUDIO_DRIVER and creates an empty default.xex so the launcher reports the game as ready.
 * start() presses the launcher's "Start game" button and builds GameActivity from the intent that
 * the button sent.
 */
package io.github.bralavio.android;

import static io.github.bralavio.android.Screen.press;
import static io.github.bralavio.android.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Config routes every Os call made by app code in these tests to RecordingOs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.RecordingOs.class)
public class GameActivityTest {
  /** Records what is put into the process environment, which Robolectric leaves alone. */
  @Implements(Os.class)
  public static class RecordingOs {
    /**
     * The map is static because the shadow methods are static, so it outlives each test and setup
     * has to clear it.
     */
    static final Map<String, String> environment = new HashMap<>();

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
      // The overwrite flag is ignored, so every call replaces any earlier value.
      environment.put(name, value);
    }

    @Implementation
    protected static void unsetenv(String name) {
      // Removing a name that was never set leaves the map unchanged.
      environment.remove(name);
    }
  }

  private LauncherActivity launcher;

  @Before
  public void installedGame() throws Exception {
    ShadowEnvironment.addExternalDir("emulated");
    RecordingOs.environment.clear();
    // With the default audio output, this stale value has to be removed by the start, as checked
    // further down.
    RecordingOs.environment.put("SDL_AUDIO_DRIVER", "an older choice");
    File game = Storage.gameFolder(RuntimeEnvironment.getApplication());
    game.mkdirs();
    // An empty file is enough for the launcher to show "Ready to play.".
    new File(game, "default.xex").createNewFile();
    launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
  }

  /** Presses "Start game" and starts the activity that it opens. */
  private GameActivity start() {
    press(launcher, "Start game");
    Intent opened = shadowOf(launcher).getNextStartedActivity();
    // Fails early if the button opened some other screen.
    assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
    return Robolectric.buildActivity(GameActivity.class, opened).setup().get();
  }

  @Test
  public void startGamePassesTheSettingsToTheGame() throws Exception {
    assertTrue(text(launcher).contains("Ready to play."));
    File home = Storage.home(launcher);
    File config = new File(home, "BralaVio.toml");
    // The home folder is absent here, so the settings file read below must have been written by
    // the start.
    assertFalse(home.exists());
    GameActivity game = start();

    String settings = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
    assertTrue(settings, settings.contains("storage_root = \"" + home + "\""));
    // GPU timing follows the profiler when the game starts.
    Files.write(config.toPath(), settings.replace("fnc_profile = false", "fnc_profile = true")
        .getBytes(StandardCharsets.UTF_8));
    // The second start reads the edited file and turns GPU timing on to match the profiler.
    start();
    assertTrue(GameSettings.getFlag(launcher, GameSettings.GPU_TIMING, false));
    assertEquals(home.getAbsolutePath(), RecordingOs.environment.get("FNC_HOME"));
    assertEquals(Storage.gameFolder(launcher).getAbsolutePath(), RecordingOs.environment.get("FNC_GAME"));
    // With the defaults, the stale audio driver is gone, and neither a custom Vulkan driver name
    // nor a Turnip debug mode is set.
    assertFalse(RecordingOs.environment.containsKey("SDL_AUDIO_DRIVER"));
    assertFalse(RecordingOs.environment.containsKey("REX_VULKAN_DRIVER_NAME"));
    assertFalse(RecordingOs.environment.containsKey("TU_DEBUG"));
    // With the counter off, the game's content holds only its SurfaceView.
    assertEquals(List.of("[SurfaceView]"), Screen.lines(game.findViewById(android.R.id.content)));
  }

  @Test
  public void theDriverAudioOutputTurnipModeAndCounterReachTheGame() throws Exception {
    // The smallest package that installs: a meta.json naming the library, plus an empty entry with
    // that name.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("meta.json"));
      out.write("{\"libraryName\": \"libvulkan.so\"}".getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("libvulkan.so"));
    }
    // The driver is installed directly rather than through the file picker.
    GpuDriver.install(launcher, new ByteArrayInputStream(zip.toByteArray()));
    // One press each switches audio to OpenSL ES, Turnip to sysmem and the counter on, which the
    // assertions below expect.
    press(launcher, "Audio output");
    press(launcher, "Turnip rendering");
    press(launcher, "Frame rate counter");
    GameActivity game = start();

    // Every directory variable carries a trailing slash.
    assertEquals(GpuDriver.folder(launcher) + "/", RecordingOs.environment.get("REX_VULKAN_DRIVER_DIR"));
    assertEquals("libvulkan.so", RecordingOs.environment.get("REX_VULKAN_DRIVER_NAME"));
    assertEquals(game.getApplicationInfo().nativeLibraryDir + "/",
        RecordingOs.environment.get("REX_VULKAN_DRIVER_HOOK_DIR"));
    assertEquals(game.getCodeCacheDir() + "/", RecordingOs.environment.get("REX_VULKAN_DRIVER_TMP_DIR"));
    assertEquals("openslES", RecordingOs.environment.get("SDL_AUDIO_DRIVER"));
    assertEquals("sysmem", RecordingOs.environment.get("TU_DEBUG"));
    // The frame rate counter lies over the game's surface.
    assertEquals(List.of("[SurfaceView]", ""), Screen.lines(game.findViewById(android.R.id.content)));

    // Going back to the system driver in the same process takes the custom one out of the environment.
    press(launcher, "Use the system GPU driver");
    // A second start in the same process must unset the driver variables that the first start set.
    start();
    assertFalse(RecordingOs.environment.containsKey("REX_VULKAN_DRIVER_DIR"));
    assertFalse(RecordingOs.environment.containsKey("REX_VULKAN_DRIVER_NAME"));
  }
}
