/*
 * Tests the launcher's main screen as text through Screen.text and Screen.value: the status card,
 * the file access prompt and each settings row. Pressing a row steps it to the next fixed value
 * and writes that value to BralaVio.toml in Storage.home. launch() is called inside each test
 * rather than in setup, so a test can arrange files or app-op modes before the activity is
 * created. The controller is kept so a test can pause and resume the activity.
 */
package io.github.bralavio.android;

import static io.github.bralavio.android.Screen.press;
import static io.github.bralavio.android.Screen.text;
import static io.github.bralavio.android.Screen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  private ActivityController<LauncherActivity> controller;
  private LauncherActivity launcher;

  @Before
  public void device() {
    // Robolectric starts without a shared volume, and Storage.home resolves under it.
    ShadowEnvironment.addExternalDir("emulated");
  }

  private void launch() {
    controller = Robolectric.buildActivity(LauncherActivity.class).setup();
    launcher = controller.get();
  }

  private String settings() throws Exception {
    return new String(Files.readAllBytes(new File(Storage.home(launcher), "BralaVio.toml").toPath()),
        StandardCharsets.UTF_8);
  }

  @Test
  public void showsTheStatusCardAndEverySettingWithItsValue() throws Exception {
    // A default.xex under home/game brings up the older-copy note, but the game still reads as not
    // installed.
    File old = new File(Storage.home(RuntimeEnvironment.getApplication()), "game/default.xex");
    old.getParentFile().mkdirs();
    old.createNewFile();
    launch();
    String screen = text(launcher);
    assertTrue(screen, screen.startsWith("[image]\nFNC Reborn\n"));
    assertTrue(screen, screen.contains("Game files not installed yet."));
    assertTrue(screen, screen.contains("An older copy of the game files is in\n" + old.getParentFile()));
    assertTrue(screen, screen.contains("GPU driver: system driver"));
    assertTrue(screen, screen.contains("[button, disabled] Start game\n[button] Select disc image (.iso)"));
    // In this setup, with the app-op mode left unchanged, no file access prompt appears.
    assertFalse(screen, screen.contains("Allow file access"));
    // Rows read as label | value | note, and the note is shown only where the expected text has
    // one.
    assertTrue(screen, screen.contains("[row] Frame rate limit | 30 fps | The original, recommended\n"
        + "[row] Rendering resolution | 1280 x 720 | The original\n"
        + "[row] Upscaling | bilinear (soft)\n"
        + "[row] Frames queued for the GPU | 2 | Default\n"));
    assertTrue(screen, screen.contains("[row] Audio output | AAudio | Default\n"
        + "[row] Audio buffer | 43 ms | Default\n"));
    assertTrue(screen, screen.contains("[row] Turnip rendering | automatic"));
    assertTrue(screen, screen.contains("[row] Record game audio | Off\n[row] Profiler | Off"));
  }

  @Test
  public void fileAccessOpensItsSettingsAndMovesTheHomeFolder() {
    AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
    int uid = android.os.Process.myUid();
    String name = RuntimeEnvironment.getApplication().getPackageName();
    // With the all-files app op denied, the home folder falls back to the app's own external files
    // folder.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, name, AppOpsManager.MODE_ERRORED);
    launch();
    assertEquals(launcher.getExternalFilesDir(null), Storage.home(launcher));
    assertTrue(text(launcher).contains("Without file access, saves, settings and the log are kept"));

    press(launcher, "Allow file access");
    Intent opened = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.getAction());
    assertEquals("package:" + name, opened.getDataString());

    // Without the per-app screen, the general list opens.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Intent general = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(general, new ResolveInfo());
    press(launcher, "Allow file access");
    assertEquals(general.getAction(), shadowOf(launcher).getNextStartedActivity().getAction());

    shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, name, AppOpsManager.MODE_ALLOWED);
    // Resuming rechecks the mode, hides the prompt and moves the home folder to BralaVio on shared
    // storage.
    controller.pause().resume();
    assertFalse(text(launcher).contains("Allow file access"));
    assertFalse(text(launcher).contains("Without file access"));
    assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "BralaVio"), Storage.home(launcher));
  }

  @Test
  public void graphicsRowsWriteTheNextValue() throws Exception {
    launch();
    press(launcher, "Frame rate limit");
    // One press moves 30 fps to 40 fps.
    assertEquals("40 fps", value(launcher, "Frame rate limit"));
    String written = settings();
    assertTrue(written, written.contains("fnc_frame_rate = 40\n"));
    // The first setting written also writes storage_root.
    assertTrue(written, written.contains("storage_root = \"" + Storage.home(launcher) + "\""));
    press(launcher, "Rendering resolution");
    assertEquals("2560 x 1440", value(launcher, "Rendering resolution"));
    press(launcher, "Upscaling");
    assertEquals("FSR 1 (sharp)", value(launcher, "Upscaling"));
    press(launcher, "Frames queued for the GPU");
    assertEquals("1", value(launcher, "Frames queued for the GPU"));
    assertEquals("fast (default)", value(launcher, "Texture readback"));
    press(launcher, "Texture readback");
    assertEquals("careful (slower)", value(launcher, "Texture readback"));
    press(launcher, "Frame rate counter");
    assertEquals("On", value(launcher, "Frame rate counter"));
    // The counter is kept in the ui shared preferences, not in the settings file.
    assertTrue(launcher.getSharedPreferences("ui", 0).getBoolean("show_fps", false));
    written = settings();
    assertTrue(written, written.contains("resolution_scale = 2\n"));
    assertTrue(written, written.contains("present_effect = \"fsr\"\n"));
    assertTrue(written, written.contains("vulkan_frames_in_flight = 1\n"));
    // careful is written as readback_resolve smart with skip_steady false.
    assertTrue(written, written.contains("readback_resolve = \"smart\"\nreadback_resolve_smart_skip_steady = false\n"));
  }

  @Test
  public void cyclesWrapAroundToTheirFirstValue() throws Exception {
    launch();
    // Five presses go through every rate and wrap back to 30 fps.
    String[] rates = {"40 fps", "50 fps", "60 fps", "120 fps", "30 fps"};
    for (String rate : rates) {
      press(launcher, "Frame rate limit");
      assertEquals(rate, value(launcher, "Frame rate limit"));
    }
    for (String queued : new String[] {"1", "3", "2"}) {
      press(launcher, "Frames queued for the GPU");
      assertEquals(queued, value(launcher, "Frames queued for the GPU"));
    }
    for (String mode : new String[] {"careful (slower)", "full (slowest)",
        "off (test: clothing and skin may break)", "fast (default)"}) {
      press(launcher, "Texture readback");
      assertEquals(mode, value(launcher, "Texture readback"));
    }
    // Back at fast, the file holds smart with skip_steady true.
    assertTrue(settings().contains("readback_resolve = \"smart\"\nreadback_resolve_smart_skip_steady = true\n"));
    for (String effect : new String[] {"FSR 1 (sharp)", "CAS (sharpening)", "bilinear (soft)"}) {
      press(launcher, "Upscaling");
      assertEquals(effect, value(launcher, "Upscaling"));
    }
    // A value that is not in the list starts the cycle again.
    GameSettings.set(launcher, GameSettings.FRAME_RATE, 45);
    press(launcher, "Frame rate limit");
    assertEquals("30 fps", value(launcher, "Frame rate limit"));
  }

  @Test
  public void audioRowsSwitchTheOutputAndSizeTheQueue() throws Exception {
    launch();
    press(launcher, "Audio output");
    assertEquals("OpenSL ES", value(launcher, "Audio output"));
    // The row shows OpenSL ES, while the name passed to the game is openslES.
    assertEquals("openslES", GameActivity.audioDriver(launcher));
    press(launcher, "Audio output");
    assertEquals("AAudio", value(launcher, "Audio output"));
    press(launcher, "Audio buffer");
    assertEquals("85 ms", value(launcher, "Audio buffer"));
    // 85 ms writes both the device sample frames and the queue length.
    assertTrue(settings().contains("audio_device_sample_frames = 4096\naudio_maxqframes = 32\n"));
  }

  @Test
  public void diagnosticsRowsRecordAudioAndSwitchTheProfilerWithGpuTiming() throws Exception {
    launch();
    press(launcher, "Record game audio");
    assertEquals("First 30 s", value(launcher, "Record game audio"));
    assertEquals(30, GameSettings.get(launcher, GameSettings.AUDIO_DUMP_SECONDS, 0));
    press(launcher, "Profiler");
    assertEquals("On", value(launcher, "Profiler"));
    // Turning the profiler on also turns on GPU timing.
    assertTrue(settings().contains("fnc_profile = true\nvulkan_gpu_timing = true\n"));
  }

  @Test
  public void aSettingThatCannotBeWrittenShowsTheError() throws Exception {
    launch();
    // A file where the home folder belongs.
    assertTrue(Storage.home(launcher).createNewFile());
    press(launcher, "Frame rate limit");
    assertTrue(text(launcher).contains("Could not create " + Storage.home(launcher)));
    assertEquals("30 fps", value(launcher, "Frame rate limit"));
  }
}
