package io.github.bralavio.android;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Where the files the game keeps (saves, settings, the log) are kept. */
final class Storage {
  private Storage() {
  }

  /** Whether the app has all-files access to the shared storage. */
  static boolean hasAllFilesAccess() {
    return Environment.isExternalStorageManager();
  }

  /**
   * The working folder: BralaVio on the shared storage when the app has all-files access,
   * otherwise the app's own external files folder, or its internal files folder if there is none.
   */
  static File home(Context context) {
    // The home folder depends on the current permission, so granting or revoking access moves it.
    // Files written before stay where they were.
    if (hasAllFilesAccess()) {
      return new File(Environment.getExternalStorageDirectory(), "BralaVio");
    }
    File own = context.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is not available.
    return own != null ? own : context.getFilesDir();
  }

  /** Where the installed game files live. */
  static File gameFolder(Context context) {
    // The game always lives in internal storage, regardless of file access.
    return new File(context.getFilesDir(), "game");
  }

  /**
   * A game copy from an earlier version in the home folder, or null if there is none with a
   * default.xex.
   */
  static File oldGameFolder(Context context) {
    File old = new File(home(context), "game");
    // Only a folder containing default.xex counts as an old copy.
    return new File(old, "default.xex").isFile() ? old : null;
  }

  static boolean isGameInstalled(Context context) {
    return new File(gameFolder(context), "default.xex").isFile();
  }

  /**
   * Creates the home folder and writes the default settings file, filled in with the home path.
   *
   * <p>An existing settings file is never overwritten.
   */
  static void prepare(Context context) throws IOException {
    File home = home(context);
    // isDirectory is checked first because mkdirs returns false for a folder that already exists.
    if (!home.isDirectory() && !home.mkdirs()) {
      throw new IOException("Could not create " + home);
    }
    File config = new File(home, "BralaVio.toml");
    // An existing settings file is kept, so changes written to it survive later calls.
    if (config.exists()) return;
    try (InputStream in = context.getAssets().open("BralaVio.toml");
        FileOutputStream out = new FileOutputStream(config)) {
      // The asset's @HOME@ placeholder becomes the absolute home path. UTF-8 is used both ways.
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
          .replace("@HOME@", home.getAbsolutePath());
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }
}
