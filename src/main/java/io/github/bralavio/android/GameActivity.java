package io.github.bralavio.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.libsdl.app.SDLActivity;

/** Runs the game through SDL, after passing the launcher's settings on through the environment. */
public class GameActivity extends SDLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the native code starts; every value is visible to it through the process environment.
        try {
            Os.setenv("FNC_HOME", Storage.home(this).getAbsolutePath(), true);
            Os.setenv("FNC_GAME", Storage.gameFolder(this).getAbsolutePath(), true);

            File driver = GpuDriver.library(this);
            if (driver != null) {
                Os.setenv("REX_VULKAN_DRIVER_DIR", driver.getParent() + "/", true);
                Os.setenv("REX_VULKAN_DRIVER_NAME", driver.getName(), true);
                // Android-specific locations for the driver loader:
                Os.setenv("REX_VULKAN_DRIVER_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
                Os.setenv("REX_VULKAN_DRIVER_TMP_DIR", getCodeCacheDir().getAbsolutePath() + "/", true);
            } else {
                // An earlier launch in this process may have set these; the system driver needs none.
                Os.unsetenv("REX_VULKAN_DRIVER_DIR");
                Os.unsetenv("REX_VULKAN_DRIVER_NAME");
                Os.unsetenv("REX_VULKAN_DRIVER_HOOK_DIR");
                Os.unsetenv("REX_VULKAN_DRIVER_TMP_DIR");
            }

            String audioDriver = audioDriver(this);
            if (audioDriver.isEmpty()) {
                // Unset rather than left alone: the process environment outlives this activity, so
                // an older choice would otherwise stay in effect.
                Os.unsetenv("SDL_AUDIO_DRIVER");
            } else {
                Os.setenv("SDL_AUDIO_DRIVER", audioDriver, true);
            }

            String turnipMode = GpuDriver.turnipMode(this);
            if (!turnipMode.isEmpty()) {
                Os.setenv("TU_DEBUG", turnipMode, true);
            } else {
                Os.unsetenv("TU_DEBUG");
            }
        } catch (ErrnoException e) {
            Log.e("BralaVio", "Could not pass settings to the game", e);
        }
        // Must stay after the setenv calls, since native code started from here reads that
        // environment.
        super.onCreate(savedInstanceState);
        if (showFps(this)) {
            addFpsView();
        }
    }

    // FPS overlay -----------------------------------------------------------

    static boolean showFps(Context context) {
        return context.getSharedPreferences("ui", MODE_PRIVATE).getBoolean("show_fps", false);
    }

    static void setShowFps(Context context, boolean show) {
        context.getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("show_fps", show).apply();
    }

    private TextView fpsView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no baseline yet; the first tick only records one.
     */
    private long fpsLastCount = -1;
    private long fpsLastTime;

    private static final long FPS_INTERVAL_MS = 500;

    /** A TextView on top of the SDL surface; the swap count comes from native code. */
    private void addFpsView() {
        fpsView = new TextView(this);
        fpsView.setTextColor(0xFFFFFFFF);
        fpsView.setShadowLayer(4, 1, 1, 0xFF000000); // readable over a game frame of any brightness
        fpsView.setTextSize(18);
        // 8 dp in pixels, e.g. density 2.75 gives 22 px sideways and 11 px vertically.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        fpsView.setPadding(pad, pad / 2, pad, pad / 2);
        addContentView(fpsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        handler.postDelayed(this::updateFps, FPS_INTERVAL_MS);
    }

    /** Frames swapped since the last tick, over elapsed time, polled every FPS_INTERVAL_MS. */
    private void updateFps() {
        if (fpsView == null) return; // onDestroy ran while a tick was pending
        long count;
        try {
            count = nativeSwapCount();
        } catch (UnsatisfiedLinkError e) {
            // A library without the symbol must not take the game down with the overlay.
            count = -1;
        }
        long now = SystemClock.elapsedRealtime();
        // Both samples must be valid, and the time check avoids dividing by zero. Example: 30
        // swaps over 500 ms gives 60.
        if (count >= 0 && fpsLastCount >= 0 && now > fpsLastTime) {
            double fps = (count - fpsLastCount) * 1000.0 / (now - fpsLastTime);
            fpsView.setText(String.valueOf(Math.round(fps)));
        }
        // A failed read stores -1, so the next good tick restarts the baseline instead of
        // averaging across the gap.
        fpsLastCount = count;
        fpsLastTime = now;
        handler.postDelayed(this::updateFps, FPS_INTERVAL_MS);
    }

    private static native long nativeSwapCount();

    @Override
    protected void onDestroy() {
        fpsView = null;
        // Drops the pending tick. The null check in updateFps covers a tick that still runs.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    static String audioDriver(Context context) {
        return context.getSharedPreferences("ui", MODE_PRIVATE).getString("audio_driver", "");
    }

    static void setAudioDriver(Context context, String driver) {
        context.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("audio_driver", driver).apply();
    }

    @Override
    protected String[] getLibraries() {
        // In load order.
        return new String[] { "c++_shared", "rexruntime", "main" };
    }
}
