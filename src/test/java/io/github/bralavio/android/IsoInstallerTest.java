/*
 * Tests installing the game files from an Xbox 360 disc image built by DiscImage from nested name
 * maps. The images carry either a zero-filled default.xex of XEX_SIZE bytes, a short one, or none.
 * The full-size file is reported as a different release, and the short one as a different game or
 * release, so no test finishes an install. The tests check what is copied before the release
 * check, how the launcher shows progress and cancellation, and the messages IsoInstaller.install
 * refuses with. The install runs on a background thread, so afterInstall polls the screen until
 * the progress text is gone.
 */
package io.github.bralavio.android;

import static io.github.bralavio.android.Screen.press;
import static io.github.bralavio.android.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IsoInstallerTest {
  /** The size of the release's default.xex; the test images fail its hash. */
  private static final long XEX_SIZE = 16_887_808L;

  @Rule public TemporaryFolder temp = new TemporaryFolder();
  private LauncherActivity launcher;
  private File game;

  @Before
  public void launch() {
    ShadowEnvironment.addExternalDir("emulated");
    launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    game = Storage.gameFolder(launcher);
  }

  /**
   * String values become UTF-8 bytes, while Long and Map values pass through unchanged.
   * LinkedHashMap keeps the listed order, which DiscImage writes entries in.
   */
  private static Map<String, Object> folder(Object... namesAndContents) {
    Map<String, Object> folder = new LinkedHashMap<>();
    for (int i = 0; i < namesAndContents.length; i += 2) {
      Object content = namesAndContents[i + 1];
      folder.put((String) namesAndContents[i],
          content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : content);
    }
    return folder;
  }

  private File image(Object xex) throws IOException {
    // The root mixes a $SystemUpdate folder, a nested media folder and a top-level file;
    // $SystemUpdate is expected to be skipped.
    Map<String, Object> root = folder("$SystemUpdate", folder("su.bin", "update"),
        "media", folder("movies", folder("intro.bik", "movie")), "title.bin", "title");
    // Null leaves default.xex out; otherwise putAll adds it as the last entry.
    if (xex != null) root.putAll(folder("default.xex", xex));
    return DiscImage.write(temp.newFile(), root);
  }

  private String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(game, path).toPath()), StandardCharsets.UTF_8);
  }

  /** The status once the install thread has posted its result. */
  private String afterInstall() throws InterruptedException {
    // Up to 1000 checks 10 ms apart, about ten seconds; after that whatever is on screen is
    // returned.
    for (int i = 0; i < 1000 && text(launcher).contains("Installing the game files"); i++) {
      Thread.sleep(10);
    }
    return text(launcher);
  }

  @Test
  public void installsThePickedImageUpToTheReleaseCheck() throws Exception {
    Screen.pick(launcher, "Select disc image (.iso)", image(XEX_SIZE));
    String status = afterInstall();
    // Everything but $SystemUpdate is copied, while default.xex and its .partial file are both
    // gone after the hash fails.
    assertTrue(status, status.contains("This disc image is a different release of the game."));
    assertEquals("movie", read("media/movies/intro.bik"));
    assertEquals("title", read("title.bin"));
    assertFalse(new File(game, "$SystemUpdate").exists());
    assertFalse(new File(game, "default.xex").exists());
    assertFalse(new File(game, "default.xex.partial").exists());
    // The picker button is back and Start stays disabled.
    assertTrue(status, status.contains("[button] Select disc image (.iso)"));
    assertTrue(status, status.contains("[button, disabled] Start game"));
  }

  /** Hands the picked file out only when the test lets it, so the install can be watched. */
  public static class HeldProvider extends ContentProvider {
    /**
     * Shared with the test: openFile waits until countDown is called or 10 seconds pass.
     */
    static final CountDownLatch release = new CountDownLatch(1);
    /**
     * Must be set before the provider is asked for a file.
     */
    static File file;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      try {
        // The result of await is ignored, so after the timeout the file is opened anyway.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // openFile can only throw FileNotFoundException, so an interrupted wait is reported as
        // one.
        throw new FileNotFoundException(e.toString());
      }
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The remaining overrides are stubs; the install only opens the file.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void cancelStopsTheRunningInstall() throws Exception {
    HeldProvider.file = image(XEX_SIZE);
    Robolectric.setupContentProvider(HeldProvider.class, "held");
    press(launcher, "Select disc image (.iso)");
    Intent request = shadowOf(launcher).getNextStartedActivity();
    // Simulates the picker returning a content URI, so the install thread blocks in openFile while
    // the screen is checked.
    shadowOf(launcher).receiveResult(request, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://held/game.iso")));
    String installing = text(launcher);
    // While blocked, the screen shows the progress text, a progress bar, a Cancel button, a
    // disabled Start and disabled settings rows.
    assertTrue(installing, installing.startsWith("[image]\nFNC Reborn\nFight Night Champion for Android\n"
        + "Installing the game files...\n\nGPU driver: system driver\n[ProgressBar]\n"
        + "[button, disabled] Start game\n[button] Cancel\nGraphics\n"
        + "[row, disabled] Frame rate limit | 30 fps"));
    // Cancel is pressed before the file is released, so the cancellation is in place before any
    // data is read.
    press(launcher, "Cancel");
    HeldProvider.release.countDown();
    String status = afterInstall();
    assertTrue(status, status.contains("Installation cancelled."));
    assertTrue(status, status.contains("[button] Select disc image (.iso)"));
    assertFalse(status.contains("Cancel"));
    assertFalse(new File(game, "default.xex").exists());
  }

  private void refused(File iso, String error) throws IOException {
    // Calls the installer directly on the test thread, without the launcher.
    IsoInstaller installer = new IsoInstaller();
    try (FileChannel channel = FileChannel.open(iso.toPath(), StandardOpenOption.READ)) {
      installer.install(channel, game);
      fail("installed " + iso);
    } catch (IOException e) {
      // Only the start of each message is compared.
      assertTrue(e.getMessage(), e.getMessage().startsWith(error));
    }
    assertFalse(new File(game, "default.xex").exists());
  }

  @Test
  public void refusesImagesThatAreNotTheGame() throws Exception {
    File text = temp.newFile();
    // 200,000 zero bytes reach past the 64 KiB descriptor offset that DiscImage writes to, but
    // hold no descriptor.
    Files.write(text.toPath(), new byte[200_000]);
    refused(text, "This file is not an Xbox 360 disc image");
    refused(image(null), "The disc image has no default.xex");
    refused(image("a small default.xex"), "This disc image is a different game or a different release.");
    File truncated = image(XEX_SIZE);
    try (RandomAccessFile file = new RandomAccessFile(truncated, "rw")) {
      // default.xex is written last, so the file ends at its last byte, and cutting one byte
      // shortens it.
      file.setLength(file.length() - 1);
    }
    refused(truncated, "The disc image ends unexpectedly");
    // Files copied before a refusal stay in the game folder.
    assertEquals("movie", read("media/movies/intro.bik"));
  }
}
