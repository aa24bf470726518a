/*
 * Installs, reports and removes a single custom GPU driver kept in the app's files folder under
 * gpu_driver, along with a stored Turnip debug string. install extracts a zip into a
 * gpu_driver.new staging folder and checks that its meta.json names a library file that is
 * present. Only then does it delete the live folder and rename staging into place, and staging is
 * deleted afterwards whether or not the install succeeded. library and displayName read meta.json
 * back from the live folder, so a missing or unparseable meta.json, or a missing library, makes
 * both return null.
 */
package io.github.bralavio.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the one custom GPU driver slot.
 *
 * A driver package is a zip containing the library next to a meta.json naming it. It is extracted
 * into app-private storage, deliberately flat: one directory, no nesting.
 */
final class GpuDriver {

    private GpuDriver() {}

    static File folder(Context context) {
        return new File(context.getFilesDir(), "gpu_driver");
    }

    static File library(Context context) {
        JSONObject meta = readMeta(folder(context));
        if (meta == null) return null;
        // An empty libraryName resolves to the folder itself, which isFile rejects, so that case
        // also yields null.
        File library = new File(folder(context), meta.optString("libraryName"));
        return library.isFile() ? library : null;
    }

    static String displayName(Context context) {
        File library = library(context);
        // Checking library first means the readMeta below is reached only after meta.json has
        // parsed once.
        if (library == null) return null;
        JSONObject meta = readMeta(folder(context));
        String name = meta.optString("name");
        String version = meta.optString("driverVersion");
        if (name.isEmpty()) name = meta.optString("libraryName");
        // For example, a name of "X" with a driverVersion of "2" gives "X (2)". An empty name with
        // no version gives just the library file name.
        return version.isEmpty() ? name : name + " (" + version + ")";
    }

    /**
     * The byte cap counts decompressed bytes summed over all entries. The file cap counts each
     * kept non-directory entry.
     */
    private static final long MAX_PACKAGE_BYTES = 512L * 1024 * 1024;
    private static final int MAX_FILES = 64;

    /** Extracts a driver zip, replacing whatever was installed before. */
    static void install(Context context, InputStream zip) throws IOException {
        // Extracting beside the live folder leaves the previous driver in place until the new
        // package passes validation.
        File staging = new File(context.getFilesDir(), "gpu_driver.new");
        deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IOException("Could not create " + staging + ".");
        }
        long written = 0;
        int files = 0;
        try {
            byte[] buf = new byte[64 * 1024];
            try (ZipInputStream in = new ZipInputStream(zip)) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Last segment only: the package is flat, and a "../" name must not land outside.
                    String name = new File(entry.getName()).getName();
                    // Entries skipped here are not counted against MAX_FILES.
                    if (name.isEmpty() || name.equals(".") || name.equals("..")) continue;
                    if (++files > MAX_FILES) {
                        throw new IOException("This is not a GPU driver package (too many files).");
                    }
                    // Two entries with the same last name segment overwrite each other here, and
                    // both count as files.
                    try (FileOutputStream out = new FileOutputStream(new File(staging, name))) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            written += n;
                            // The check runs before the write, so the chunk that crosses the limit
                            // is never written.
                            if (written > MAX_PACKAGE_BYTES) {
                                throw new IOException("This is not a GPU driver package (too large).");
                            }
                            out.write(buf, 0, n);
                        }
                    }
                }
            }

            JSONObject meta = readMeta(staging);
            if (meta == null || meta.optString("libraryName").isEmpty()) {
                throw new IOException("This is not a GPU driver package: it has no meta.json naming a driver library.");
            }
            if (!new File(staging, meta.optString("libraryName")).isFile()) {
                throw new IOException("The driver package does not contain " + meta.optString("libraryName") + ".");
            }
            // The live folder is touched only after both meta.json checks above have passed.
            deleteRecursively(folder(context));
            if (!staging.renameTo(folder(context))) {
                throw new IOException("Could not install the driver.");
            }
        } finally {
            // After a successful rename staging no longer exists, so this only clears a partial or
            // rejected extraction.
            deleteRecursively(staging);
        }
    }

    /** Turnip debug options (TU_DEBUG), passed to the game's environment when not empty. */
    static String turnipMode(Context context) {
        // An empty string means no options, and the game launch then unsets TU_DEBUG.
        return context.getSharedPreferences("gpu", Context.MODE_PRIVATE).getString("turnip_debug", "");
    }

    static void setTurnipMode(Context context, String mode) {
        context.getSharedPreferences("gpu", Context.MODE_PRIVATE).edit().putString("turnip_debug", mode).apply();
    }

    static void remove(Context context) {
        deleteRecursively(folder(context));
    }

    private static JSONObject readMeta(File folder) {
        File meta = new File(folder, "meta.json");
        if (!meta.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Children go first because File.delete removes only empty directories. For a missing path,
     * listFiles returns null and the failed delete is ignored.
     */
    private static void deleteRecursively(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        //noinspection ResultOfMethodCallIgnored
        path.delete();
    }
}
