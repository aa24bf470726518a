/*
 * Tests how GameSettings edits BralaVio.toml in the storage home, line by line. Setters replace a
 * key's value where it stands, keeping the other lines and the key's own spacing, and they append
 * keys the file lacks as "key = value" lines. Getters fall back to the given default when a key is
 * missing or its value can't be read. Each test writes the file raw and reads it back as text, so
 * the exact bytes are checked.
 */
package io.github.bralavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest {
  private Context context;
  private File file;

  @Before
  public void device() {
    ShadowEnvironment.addExternalDir("emulated");
    context = RuntimeEnvironment.getApplication();
    // Storage.home resolves under the shared volume added just above, so the volume must be added
    // first.
    file = new File(Storage.home(context), "BralaVio.toml");
  }

  private void write(String text) throws Exception {
    // The home folder may not exist yet.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private String read() throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void valuesAreReplacedInPlaceOrAppended() throws Exception {
    // The file has no final newline, one key written without spaces, and fnc_frame_rate_max
    // sharing a prefix with fnc_frame_rate.
    write("fnc_frame_rate_max = 90\nfnc_frame_rate=30\npresent_effect = \"fsr\"\nfnc_profile = false");
    GameSettings.set(context, GameSettings.FRAME_RATE, 60);
    GameSettings.setText(context, GameSettings.PRESENT_EFFECT, "cas");
    GameSettings.setFlag(context, GameSettings.PROFILE, true);
    GameSettings.set(context, GameSettings.RESOLUTION_SCALE, 2);
    GameSettings.setText(context, GameSettings.BUTTON_MAP, "a=b");
    GameSettings.setFlag(context, GameSettings.GPU_TIMING, true);
    // fnc_frame_rate_max is untouched, fnc_frame_rate keeps its no-space form and text stays
    // quoted. A newline is added before the appended keys, and each appended key ends in one.
    assertEquals("fnc_frame_rate_max = 90\nfnc_frame_rate=60\npresent_effect = \"cas\"\nfnc_profile = true\n"
        + "resolution_scale = 2\npad_button_map = \"a=b\"\nvulkan_gpu_timing = true\n", read());
    assertEquals(60, GameSettings.get(context, GameSettings.FRAME_RATE, 0));
    assertEquals("cas", GameSettings.getText(context, GameSettings.PRESENT_EFFECT));
    assertTrue(GameSettings.getFlag(context, GameSettings.PROFILE, false));
  }

  @Test
  public void aKeyThatBeginsAnotherReadsOnlyItsOwnLine() throws Exception {
    write("readback_resolve_smart_skip_steady = true\nfnc_frame_rate_max = 90\n");
    // readback_resolve is only a prefix of the line present, so it reads as missing ("") rather
    // than taking that line's value.
    assertEquals("", GameSettings.getText(context, GameSettings.READBACK));
    // Only the _max line exists, so the frame rate falls back to the default 30.
    assertEquals(30, GameSettings.get(context, GameSettings.FRAME_RATE, 30));
    GameSettings.setText(context, GameSettings.READBACK, "none");
    // Setting readback_resolve appends it and leaves the longer key's line first.
    assertTrue(read().startsWith("readback_resolve_smart_skip_steady = true\n"));
    assertTrue(GameSettings.getFlag(context, GameSettings.READBACK_SKIP, false));
  }

  @Test
  public void missingOrUnreadableValuesFallBack() throws Exception {
    assertEquals(2048, GameSettings.get(context, GameSettings.AUDIO_BUFFER, 2048));
    assertEquals("", GameSettings.getText(context, GameSettings.BUTTON_MAP));
    // With no file at all, the flag default true comes back.
    assertTrue(GameSettings.getFlag(context, GameSettings.PROFILE, true));
    // The number overflows an int and the capitalized True is not read as a flag, so both getters
    // below return their defaults.
    write("audio_device_sample_frames = 99999999999\nfnc_profile = True\n");
    assertEquals(2048, GameSettings.get(context, GameSettings.AUDIO_BUFFER, 2048));
    assertFalse(GameSettings.getFlag(context, GameSettings.PROFILE, false));
  }
}
