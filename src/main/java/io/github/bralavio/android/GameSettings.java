package io.github.bralavio.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes values in the game's configuration file, BralaVio.toml in the app's home folder,
 * so the settings UI can change them without a text editor.
 *
 * Values are written with plain text replacement rather than a TOML library: an existing assignment
 * is replaced, a missing one is appended.
 */
final class GameSettings {

    private GameSettings() {}

    static final String FRAME_RATE = "fnc_frame_rate";
    static final String RESOLUTION_SCALE = "resolution_scale";
    static final String PROFILE = "fnc_profile";
    static final String AUDIO_BUFFER = "audio_device_sample_frames";
    static final String AUDIO_QUEUE = "audio_maxqframes";
    static final String AUDIO_DUMP_SECONDS = "audio_dump_seconds";

    static final String READBACK = "readback_resolve";

    static final String READBACK_SKIP = "readback_resolve_smart_skip_steady";

    static final String FRAMES_IN_FLIGHT = "vulkan_frames_in_flight";
    static final String GPU_TIMING = "vulkan_gpu_timing";
    static final String PRESENT_EFFECT = "present_effect";

    /** Comma-separated game=controller button pairs; empty means the default layout. */
    static final String BUTTON_MAP = "pad_button_map";

    private static File file(Context context) {
        return new File(Storage.home(context), "BralaVio.toml");
    }

    private static Pattern line(String key) {
        // The key is quoted so its characters match literally. It must start a line and be
        // followed by '='. So "fnc_frame_rate_x = 1" never matches the key "fnc_frame_rate".
        return Pattern.compile("(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)(-?\\d+)");
    }

    /**
     * @return the integer value recorded for {@code key}, or {@code fallback} when there is none
     *     or the file cannot be read.
     */
    static int get(Context context, String key, int fallback) {
        try {
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher m = line(key).matcher(text);
            // A value outside int range throws NumberFormatException and returns the fallback.
            return m.find() ? Integer.parseInt(m.group(2)) : fallback;
        } catch (IOException | NumberFormatException e) {
            return fallback;
        }
    }

    private static Pattern textLine(String key) {
        return Pattern.compile(
                "(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)\"([^\"\n]*)\"");
    }

    static String getText(Context context, String key) {
        try {
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher m = textLine(key).matcher(text);
            // A missing key and an unreadable file both read as "".
            return m.find() ? m.group(2) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Same replace-or-append shape as {@link #set}, for quoted string values. */
    static void setText(Context context, String key, String value) throws IOException {
        Storage.prepare(context);
        File f = file(context);
        // A read failure here is thrown to the caller, unlike the getters, which fall back.
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Matcher m = textLine(key).matcher(text);
        text = m.find()
                ? m.replaceFirst(Matcher.quoteReplacement(m.group(1) + "\"" + value + "\""))
                : text + (text.endsWith("\n") ? "" : "\n") + key + " = \"" + value + "\"\n";
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the key's value when present, or appends it. */
    static void set(Context context, String key, int value) throws IOException {
        Storage.prepare(context);
        File f = file(context);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Matcher m = line(key).matcher(text);
        text = m.find()
                ? m.replaceFirst(Matcher.quoteReplacement(m.group(1) + value))
                : text + (text.endsWith("\n") ? "" : "\n") + key + " = " + value + "\n";
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Pattern flagLine(String key) {
        return Pattern.compile(
                "(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)(true|false)");
    }

    static boolean getFlag(Context context, String key, boolean fallback) {
        try {
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher m = flagLine(key).matcher(text);
            // Only lowercase true or false match; anything else returns the fallback.
            return m.find() ? m.group(2).equals("true") : fallback;
        } catch (IOException e) {
            return fallback;
        }
    }

    static void setFlag(Context context, String key, boolean value) throws IOException {
        Storage.prepare(context);
        File f = file(context);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Matcher m = flagLine(key).matcher(text);
        text = m.find()
                ? m.replaceFirst(Matcher.quoteReplacement(m.group(1) + value))
                : text + (text.endsWith("\n") ? "" : "\n") + key + " = " + value + "\n";
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
