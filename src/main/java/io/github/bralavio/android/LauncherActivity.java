/*
 * Builds the launcher screen in code, keeps its status text and settings rows in step with stored
 * state, copies the game files out of a picked disc image on a background thread, and starts the
 * game activity. onCreate creates the views once, and refresh() rebuilds every label, visibility
 * and enabled state from Storage, GameSettings, GameActivity and GpuDriver; every handler calls it
 * after a change, and so does onResume. The installer field is the state shared between threads:
 * the UI thread sets it before the copy thread starts, and a posted callback clears it when the
 * thread ends. While it is set, updateProgress polls its byte counters every 250 ms. The message
 * field carries the last error text into the status card, and each successful action clears it.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * The start screen: installs the game files from a disc image into private storage, holds the
 * settings, and starts the game.
 *
 * <p>The disc image is picked through Android's file picker and opened read-only.
 */
public class LauncherActivity extends Activity {
  /**
   * Request codes let onActivityResult tell a picked disc image from a picked driver zip.
   */
  private static final int REQUEST_PICK_ISO = 1;
  private static final int REQUEST_PICK_DRIVER = 2;

  /**
   * cycle() steps through these lists in order and falls back to the first entry, so QUEUED_FRAMES
   * runs 2, 1, 3 and then back to 2.
   */
  private static final int[] FRAME_RATES = {30, 40, 50, 60, 120};
  private static final int[] SCALES = {1, 2};
  private static final int[] QUEUED_FRAMES = {2, 1, 3};
  private static final int[] AUDIO_DUMP_SECONDS = {0, 30};

  // Audio device buffer sizes in sample frames; the first is the default.
  private static final int[] AUDIO_BUFFERS = {2048, 4096, 1024};

  // Upscaling effects: the present_effect value and its label.
  private static final String[][] UPSCALERS = {
    {"fsr", "FSR 1 (sharp)"}, {"cas", "CAS (sharpening)"}, {"bilinear", "bilinear (soft)"}};

  // Texture readback modes, in the order readback() numbers them.
  private static final String[] READBACK_LABELS = {
    "fast (default)", "careful (slower)", "full (slowest)", "off (test: clothing and skin may break)"
  };

  // Turnip rendering modes: the driver value and its label.
  private static final String[][] TURNIP_MODES = {{"", "automatic"}, {"sysmem", "direct (sysmem)"}, {"gmem", "tiled (gmem)"}};

  /**
   * Bound to the main looper, so the copy thread's final post runs on the UI thread; it also
   * schedules the 250 ms progress polls.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Non-null only while a disc install runs; it is only read and written on the UI thread.
   */
  private IsoInstaller installer;
  private String message = "";

  private TextView status;
  private ProgressBar progress;
  private Button startButton;
  private Button accessButton;
  private Button installButton;
  private Button cancelButton;
  private Button systemDriverButton;
  private Ui.Row frameRateButton;
  private Ui.Row resolutionButton;
  private Ui.Row upscalerButton;
  private Ui.Row queuedFramesButton;
  private Ui.Row profileButton;
  private Ui.Row readbackButton;
  private Ui.Row fpsButton;
  private Ui.Row audioDriverButton;
  private Ui.Row audioBufferButton;
  private Ui.Row turnipButton;
  private Ui.Row audioDumpButton;
  private Button driverButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout column = Ui.page(this);

    Ui.header(this, column, "FNC Reborn", "Fight Night Champion for Android");

    status = Ui.card(this, column);

    // A maximum of 1000 gives tenth-of-a-percent steps; updateProgress scales the byte counts onto
    // 0..1000.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(1000);
    progress.setProgressTintList(ColorStateList.valueOf(Ui.GOLD));
    LinearLayout.LayoutParams barParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    barParams.topMargin = Ui.dp(this, 12f);
    column.addView(progress, barParams);

    startButton = Ui.button(this, column, "Start game", true, v -> startGame());

    accessButton = Ui.button(this, column, "Allow file access", false, v -> requestAllFilesAccess());

    installButton = Ui.button(this, column, "Select disc image (.iso)", false,
        v -> pickFile(REQUEST_PICK_ISO));

    // Only raises the installer's cancel flag; the installing state lasts until the copy thread
    // posts its result back.
    cancelButton = Ui.button(this, column, "Cancel", false, v -> {
      if (installer != null) installer.cancel.set(true);
    });

    Ui.section(this, column, "Graphics");
    frameRateButton = Ui.row(this, column, "Frame rate limit",
        v -> cycle(GameSettings.FRAME_RATE, FRAME_RATES));
    resolutionButton = Ui.row(this, column, "Rendering resolution",
        v -> cycle(GameSettings.RESOLUTION_SCALE, SCALES));
    upscalerButton = Ui.row(this, column, "Upscaling", v -> cycleUpscaler());
    queuedFramesButton = Ui.row(this, column, "Frames queued for the GPU",
        v -> cycle(GameSettings.FRAMES_IN_FLIGHT, QUEUED_FRAMES));
    readbackButton = Ui.row(this, column, "Texture readback", v -> cycleReadback());
    fpsButton = Ui.row(this, column, "Frame rate counter", v -> {
      GameActivity.setShowFps(this, !GameActivity.showFps(this));
      refresh();
    });

    Ui.section(this, column, "Audio");
    audioDriverButton = Ui.row(this, column, "Audio output", v -> {
      String current = GameActivity.audioDriver(this);
      // An empty driver value is shown as AAudio, so this toggles between "" and "openslES".
      GameActivity.setAudioDriver(this, current.isEmpty() ? "openslES" : "");
      refresh();
    });
    audioBufferButton = Ui.row(this, column, "Audio buffer", v -> cycleAudioBuffer());

    Ui.section(this, column, "Controls");
    Ui.button(this, column, "Remap buttons", false,
        v -> startActivity(new Intent(this, ControlsActivity.class)));

    Ui.section(this, column, "GPU driver");
    driverButton = Ui.button(this, column, "Install GPU driver (.zip)", false,
        v -> pickFile(REQUEST_PICK_DRIVER));
    systemDriverButton = Ui.button(this, column, "Use the system GPU driver", false, v -> {
      GpuDriver.remove(this);
      message = "";
      refresh();
    });
    turnipButton = Ui.row(this, column, "Turnip rendering", v -> {
      // An unknown stored mode reads as index 0, so one tap moves it to index 1, sysmem.
      int next = (turnipMode() + 1) % TURNIP_MODES.length;
      GpuDriver.setTurnipMode(this, TURNIP_MODES[next][0]);
      refresh();
    });

    Ui.section(this, column, "Diagnostics");
    audioDumpButton = Ui.row(this, column, "Record game audio",
        v -> cycle(GameSettings.AUDIO_DUMP_SECONDS, AUDIO_DUMP_SECONDS));
    // The profiler switch also sets GPU timing, so the two settings move together.
    profileButton = Ui.row(this, column, "Profiler", v -> {
      try {
        // PROFILE is written before GPU_TIMING; if only the first write succeeds, startGame brings
        // GPU_TIMING back in line.
        boolean next = !GameSettings.getFlag(this, GameSettings.PROFILE, false);
        GameSettings.setFlag(this, GameSettings.PROFILE, next);
        GameSettings.setFlag(this, GameSettings.GPU_TIMING, next);
        message = "";
      } catch (IOException e) {
        message = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      refresh();
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshing here picks up changes made on other screens, such as all-files access granted in
    // system settings.
    refresh();
  }

  private void refresh() {
    // Each state is read fresh on every call; nothing is cached between refreshes.
    boolean installing = installer != null;
    boolean access = Storage.hasAllFilesAccess();
    boolean installed = Storage.isGameInstalled(this);

    StringBuilder text = new StringBuilder();
    if (installing) {
      text.append("Installing the game files...");
    } else if (installed) {
      text.append("Ready to play.");
    } else {
      text.append("Game files not installed yet.\n\n")
          .append("Select the disc image (.iso) of your own copy of Fight Night Champion ")
          .append("for Xbox 360 (USA, Europe). The game files are copied into the ")
          .append("app's private storage; about 5.5 GB is needed.");
    }
    // A copy left in the home folder by an earlier version is no longer used.
    File oldGame = Storage.oldGameFolder(this);
    // The notice is hidden during an install because the status text then shows the install
    // progress.
    if (oldGame != null && !installing) {
      text.append("\n\nAn older copy of the game files is in\n").append(oldGame);
      text.append(installed
          ? "\nIt is no longer used; delete it to free the space."
          : "\nThis version reads them from private storage, so select your disc image again."
              + " Afterwards you can delete the old folder.");
    }
    if (!access && !installing) {
      text.append("\n\nWithout file access, saves, settings and the log are kept in the ")
          .append("app's own folder, which file managers cannot open.");
    }
    String driver = GpuDriver.displayName(this);
    text.append("\n\nGPU driver: ").append(driver != null ? driver : "system driver");
    if (!message.isEmpty()) {
      text.append("\n\n").append(message);
    }
    // During an install, updateProgress overwrites this text with the byte counts once the total
    // is known.
    status.setText(text);

    // The buttons for access, install and cancel, and the bar, depend only on the three states
    // read above; Start needs installed files and no running install.
    accessButton.setVisibility(access || installing ? View.GONE : View.VISIBLE);
    installButton.setVisibility(installed || installing ? View.GONE : View.VISIBLE);
    cancelButton.setVisibility(installing ? View.VISIBLE : View.GONE);
    progress.setVisibility(installing ? View.VISIBLE : View.GONE);
    startButton.setEnabled(installed && !installing);

    int frameRate = GameSettings.get(this, GameSettings.FRAME_RATE, 30);
    frameRateButton.set(frameRate + " fps",
        frameRate == 30 ? "The original, recommended" : "Above 30 can be buggy, and knockouts happen more often");
    int scale = GameSettings.get(this, GameSettings.RESOLUTION_SCALE, 1);
    // The scale multiplies a 1280 x 720 base, so scale 2 shows 2560 x 1440.
    resolutionButton.set((1280 * scale) + " x " + (720 * scale), scale == 1 ? "The original" : null);
    upscalerButton.set(UPSCALERS[upscaler()][1]);
    int queued = GameSettings.get(this, GameSettings.FRAMES_IN_FLIGHT, QUEUED_FRAMES[0]);
    queuedFramesButton.set(String.valueOf(queued),
        queued <= 1 ? "Least input lag" : queued == 2 ? "Default" : "Smoothest, most input lag");
    readbackButton.set(READBACK_LABELS[readback()]);
    fpsButton.set(GameActivity.showFps(this) ? "On" : "Off");
    audioDriverButton.set(GameActivity.audioDriver(this).isEmpty() ? "AAudio" : "OpenSL ES",
        GameActivity.audioDriver(this).isEmpty() ? "Default" : null);
    int audioBuffer = GameSettings.get(this, GameSettings.AUDIO_BUFFER, AUDIO_BUFFERS[0]);
    // Dividing by 48.0 turns sample frames into milliseconds at 48 000 frames per second: 2048
    // gives 43 ms, 4096 gives 85 ms and 1024 gives 21 ms.
    audioBufferButton.set(Math.round(audioBuffer / 48.0) + " ms",
        audioBuffer == AUDIO_BUFFERS[0] ? "Default" : audioBuffer > AUDIO_BUFFERS[0] ? "More delay" : "Least delay");
    turnipButton.set(TURNIP_MODES[turnipMode()][1], "Only for a Mesa Turnip driver");
    int dumpSeconds = GameSettings.get(this, GameSettings.AUDIO_DUMP_SECONDS, 0);
    audioDumpButton.set(dumpSeconds > 0 ? "First " + dumpSeconds + " s" : "Off",
        dumpSeconds > 0 ? "Saved as audio_dump.wav in the BralaVio folder" : null);
    profileButton.set(GameSettings.getFlag(this, GameSettings.PROFILE, false) ? "On" : "Off",
        "Writes timings to BralaVio.log");
    // Every settings row is disabled while an install runs, and the refresh posted at its end
    // enables them again.
    for (View row : new View[] {frameRateButton, resolutionButton, upscalerButton, queuedFramesButton,
        readbackButton, fpsButton, audioDriverButton, audioBufferButton,
        turnipButton, audioDumpButton, profileButton}) {
      row.setEnabled(!installing);
    }
    driverButton.setVisibility(installing ? View.GONE : View.VISIBLE);
    // Going back to the system driver is only offered while an installed driver is in use.
    systemDriverButton.setVisibility(installing || driver == null ? View.GONE : View.VISIBLE);

    if (installed && !installing) startButton.requestFocus();
  }

  private void requestAllFilesAccess() {
    // Opens this app's page for all-files access.
    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
        Uri.parse("package:" + getPackageName()));
    try {
      startActivity(intent);
    } catch (RuntimeException e) {
      // If the per-app page cannot be opened, startActivity throws a RuntimeException, and the
      // general all-files access list is opened instead.
      startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
    }
  }

  /** Opens the system file picker for any openable file. */
  private void pickFile(int request) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(intent, request);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or an empty result changes nothing.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    if (requestCode == REQUEST_PICK_DRIVER) {
      installDriver(data.getData());
      return;
    }
    if (requestCode != REQUEST_PICK_ISO) return;

    Uri iso = data.getData();
    // Resolved on the UI thread before the copy thread starts.
    File game = Storage.gameFolder(this);

    IsoInstaller running = new IsoInstaller();
    // The installer is set and refresh is called before the thread starts, so the screen switches
    // to the installing state at once; updateProgress then starts polling.
    installer = running;
    message = "";
    refresh();
    updateProgress(running);

    new Thread(() -> {
      String error = "";
      // Try-with-resources closes the descriptor after the copy, whether it succeeds or fails.
      try (ParcelFileDescriptor descriptor =
          getContentResolver().openFileDescriptor(iso, "r")) {
        if (descriptor == null) throw new IOException("Could not open the selected file.");
        // Creates the home folder and the default settings file before any game files are written.
        Storage.prepare(this);
        try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor());
            FileChannel reader = stream.getChannel()) {
          running.install(reader, game);
        }
      } catch (IOException | RuntimeException e) {
        // A null exception message falls back to toString, so a failure never leaves the status
        // text blank.
        error = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      // Copied into a final local variable so that the posted lambda can capture it.
      String result = error;
      handler.post(() -> {
        // Clearing installer on the UI thread also ends the polling loop, because updateProgress
        // stops once the field no longer matches.
        installer = null;
        message = result;
        refresh();
      });
    }, "IsoInstaller").start();
  }

  private void cycle(String key, int[] values) {
    // Example: a stored 60 matches index 3, so next is 120; 120 wraps to 30; a stored 45 matches
    // nothing, so next stays values[0].
    int current = GameSettings.get(this, key, values[0]);
    int next = values[0];
    for (int i = 0; i < values.length; i++) {
      if (values[i] == current) next = values[(i + 1) % values.length];
    }
    try {
      // If the write fails, the setting is left as it was and the error is shown.
      GameSettings.set(this, key, next);
      message = "";
    } catch (IOException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    refresh();
  }

  /** The index of the current upscaler; an unknown or missing value reads as the last, bilinear. */
  private int upscaler() {
    String effect = GameSettings.getText(this, GameSettings.PRESENT_EFFECT);
    for (int i = 0; i < UPSCALERS.length; i++) {
      // equals is called on the constant, so a null value from getText falls through to the
      // bilinear fallback.
      if (UPSCALERS[i][0].equals(effect)) return i;
    }
    return UPSCALERS.length - 1;
  }

  /** Cycles the audio buffer, and sizes the audio queue to match it. */
  private void cycleAudioBuffer() {
    // cycle() has already refreshed the screen, so only a failed queue write needs another
    // refresh.
    cycle(GameSettings.AUDIO_BUFFER, AUDIO_BUFFERS);
    int buffer = GameSettings.get(this, GameSettings.AUDIO_BUFFER, AUDIO_BUFFERS[0]);
    try {
      // One queued frame per 128 buffer frames, clamped to 8..64.
      GameSettings.set(this, GameSettings.AUDIO_QUEUE,
          Math.min(64, Math.max(8, buffer / 128)));
    } catch (IOException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
      refresh();
    }
  }

  /** Steps to the next upscaler. */
  private void cycleUpscaler() {
    try {
      GameSettings.setText(this, GameSettings.PRESENT_EFFECT,
          UPSCALERS[(upscaler() + 1) % UPSCALERS.length][0]);
      message = "";
    } catch (IOException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    refresh();
  }

  /**
   * The index of the current readback mode. "none" is off; "smart" with steady-frame skipping on
   * is fast and with it off is careful; any other value reads as full.
   */
  private int readback() {
    String resolve = GameSettings.getText(this, GameSettings.READBACK);
    // Maps the two stored settings to an index into READBACK_LABELS: none is 3, anything other
    // than smart is 2, and smart is 0 or 1 depending on the skip flag.
    if (resolve.equals("none")) return 3;
    if (!resolve.equals("smart")) return 2;   // full
    boolean skipSteady = GameSettings.getFlag(this, GameSettings.READBACK_SKIP, false);
    return skipSteady ? 0 : 1;
  }

  /** Cycles the readback mode. */
  private void cycleReadback() {
    // Order of the cycle: fast writes smart with skip off (careful), careful writes full, full
    // writes none, and none writes smart with skip on (fast).
    int next = (readback() + 1) % READBACK_LABELS.length;
    try {
      GameSettings.setText(this, GameSettings.READBACK,
          next == 3 ? "none" : next == 2 ? "full" : "smart");
      // Skipping the work on unchanged frames is a smart-mode tuning, so fast is the only mode
      // that enables it.
      GameSettings.setFlag(this, GameSettings.READBACK_SKIP, next == 0);
      message = "";
    } catch (IOException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    refresh();
  }

  /** The index of the current Turnip rendering mode; an unknown value reads as automatic. */
  private int turnipMode() {
    // The empty first mode, automatic, also serves as the fallback for any unknown value.
    String mode = GpuDriver.turnipMode(this);
    for (int i = 0; i < TURNIP_MODES.length; i++) {
      if (TURNIP_MODES[i][0].equals(mode)) return i;
    }
    return 0;
  }

  /** Installs a driver zip the user picked; errors surface in the status text. */
  private void installDriver(Uri zip) {
    // Runs on the UI thread that delivered the picker result, unlike the disc install.
    try (InputStream in = getContentResolver().openInputStream(zip)) {
      if (in == null) throw new IOException("Could not open the selected file.");
      GpuDriver.install(this, in);
      message = "";
    } catch (IOException | RuntimeException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    refresh();
  }

  private void updateProgress(IsoInstaller running) {
    // Stops the polling once this install has ended or a newer one has replaced it.
    if (installer != running) return;
    long total = running.bytesTotal.get();
    long done = running.bytesDone.get();
    // Long arithmetic keeps 1000 * done from overflowing; for example, half of the bytes copied
    // gives 500.
    progress.setProgress(total > 0 ? (int) (1000 * done / total) : 0);
    if (total > 0) {
      // Shifting right by 20 turns bytes into mebibytes.
      status.setText("Installing the game files... "
          + (done >> 20) + " of " + (total >> 20) + " MB");
    }
    // Schedules itself again; the check at the top is what ends the loop.
    handler.postDelayed(() -> updateProgress(running), 250);
  }

  private void startGame() {
    try {
      // The home folder and settings file are made sure of before launch; on failure the error is
      // shown and the game does not start.
      Storage.prepare(this);
      // Keep GPU timing in step with the profiler switch.
      if (GameSettings.getFlag(this, GameSettings.PROFILE, false)
          != GameSettings.getFlag(this, GameSettings.GPU_TIMING, false)) {
        GameSettings.setFlag(this, GameSettings.GPU_TIMING,
            GameSettings.getFlag(this, GameSettings.PROFILE, false));
      }
    } catch (IOException e) {
      message = e.getMessage() != null ? e.getMessage() : e.toString();
      refresh();
      return;
    }
    startActivity(new Intent(this, GameActivity.class));
  }
}
