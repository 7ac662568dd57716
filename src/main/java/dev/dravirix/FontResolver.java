package dev.dravirix;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Maps font pseudo-paths to real files cached in device-protected storage: built-in fonts are
 * unpacked from the module apk, custom fonts are copied from our provider.
 */
final class FontResolver {
    private static final long RETRY_MS = 10_000;

    /**
     * Both maps are touched only inside synchronized static methods, under the class lock.
     */
    private static final Map<String, String> RESOLVED = new HashMap<>();
    private static final Map<String, Long> FAILED = new HashMap<>();

    private FontResolver() {}

    /** Only our pseudo-paths are rewritten, everything else passes through. */
    static String resolve(String path) {
        String id = FontSpec.idFromPath(path);
        if (id == null) return path;
        String real = realPath(id);
        // An id that cannot be materialized maps to the fallback font, never back to the
        // pseudo-path.
        return real != null ? real : FontSpec.FALLBACK_PATH;
    }

    /** The real file for an id in the private cache, materializing it if needed; null while failing. */
    static synchronized String realPath(String id) {
        String done = RESOLVED.get(id);
        // A remembered path is rechecked on disk, so a file cleared from the cache is materialized
        // again.
        if (done != null && new File(done).isFile()) return done;
        Long tried = FAILED.get(id);
        long now = SystemClock.uptimeMillis();
        // Failures are retried at most once per RETRY_MS per id. uptimeMillis is unaffected by
        // wall-clock changes.
        if (tried != null && now - tried < RETRY_MS) return null;
        File f = null;
        try {
            f = materialize(HookEntry.appContext(), id);
        } catch (IOException | RuntimeException e) {
            HookEntry.log("cannot load font " + id, e);
        }
        if (f == null) {
            FAILED.put(id, now);
            return null;
        }
        FAILED.remove(id);
        RESOLVED.put(id, f.getPath());
        return f.getPath();
    }

    private static File cacheDir(Context app) {
        // Prefer device-protected storage so fonts are available before the user unlocks;
        // without a context fall back to the temp directory.
        File base;
        if (app != null) {
            Context dp = app.isDeviceProtectedStorage() ? app :
                    app.createDeviceProtectedStorageContext();
            base = dp.getCacheDir();
        } else {
            base = new File(System.getProperty("java.io.tmpdir", "/data/local/tmp"));
        }
        File dir = new File(base, "lockfonts");
        // A null directory makes materialize return null, which is recorded as a failure.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        return dir;
    }

    private static File materialize(Context app, String id) throws IOException {
        File dir = cacheDir(app);
        if (dir == null) return null;
        // Renamed ids keep older saved picks resolving to the current built-in.
        FontSpec builtin = BuiltinFonts.byId(legacyBuiltinId(id));
        if (builtin != null) return unpackBuiltin(dir, builtin);
        if (id.startsWith(FontSpec.CUSTOM_PREFIX) && app != null) return fetchCustom(app, dir, id);
        return null;
    }

    /** Maps ids of renamed built-in fonts to their current ids. */
    static String legacyBuiltinId(String id) {
        if (id == null) return null;
        switch (id) {
            case "lf.samsung_clock_2021_fixed": return "lf.samsung_clock_2021";
            case "lf.samsung_modex_mono": return "lf.samsung_modex";
            case "lf.samsung_stamp_mono": return "lf.samsung_stamp";
            case "lf.samsung_trimex_mono": return "lf.samsung_trimex";
            case "lf.samsung_secnum_fixed": return "lf.samsung_secnum_semibold";
            case "lf.samsung_clock_mono": return "lf.samsung_clock_default";
            case "lf.samsung_clock_h": return "lf.samsung_clock_compact";
            default: return id;
        }
    }

    private static File unpackBuiltin(File dir, FontSpec font) throws IOException {
        String apk = HookEntry.modulePath;
        if (apk == null) return null;
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry("assets/" + font.asset);
            if (entry == null) return null;
            String ext = font.asset.substring(font.asset.lastIndexOf('.'));
            String prefix = font.key() + "-";
            // The CRC in the name gives a changed asset a new file. The size check rejects a file
            // of the wrong length.
            File out = new File(dir, prefix + Long.toHexString(entry.getCrc()) + ext);
            if (out.isFile() && out.length() == entry.getSize()) return out;
            try (InputStream in = zip.getInputStream(entry)) {
                copy(in, out);
            }
            // Other copies of this font are deleted only after the new one is in place. Failed
            // deletes are deferred to exit.
            File[] old = dir.listFiles((d, n) -> n.startsWith(prefix) && !n.equals(out.getName()));
            if (old != null) for (File o : old) if (!o.delete()) o.deleteOnExit();
            return out;
        }
    }

    private static File fetchCustom(Context app, File dir, String id) throws IOException {
        String key = id.substring(FontSpec.ID_PREFIX.length()); // "lf.c.xxxx" -> "c.xxxx"
        // The version tag in the name lets a new format replace older cached copies.
        File out = new File(dir, key + "-n" + FontNormalizer.VERSION + ".font");
        // Any non-empty file is accepted, because copy only ever produces this name by renaming a
        // finished temp file.
        if (out.isFile() && out.length() > 0) return out;
        // Remove copies left by older versions.
        File[] olds = dir.listFiles((d, n) -> n.startsWith(key + ".") || n.startsWith(key + "-n"));
        if (olds != null) for (File old : olds) if (!old.delete()) old.deleteOnExit();
        try (InputStream in = app.getContentResolver().openInputStream(FontsProvider.customUri(id))) {
            // A null stream leaves no file and counts as a failure.
            if (in == null) return null;
            copy(in, out);
        } catch (SecurityException e) {
            // The provider refused access; reported as an I/O failure.
            throw new IOException(e);
        }
        return out;
    }

    /** Copies {@code src} to {@code dst} through a temp file, renamed on success. */
    static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        }
    }

    /**
     * 40 MiB. A larger stream aborts the copy and deletes the temp file.
     */
    private static final long MAX_FONT_BYTES = 40L * 1024 * 1024; // size limit for a copied font

    private static void copy(InputStream in, File dst) throws IOException {
        File tmp = new File(dst.getPath() + ".tmp");
        try {
            long total = 0;
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                // A read of 0 bytes also ends the loop.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_FONT_BYTES) throw new IOException("font too large");
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            if (!tmp.delete()) tmp.deleteOnExit();
            throw e;
        }
        // dst receives data only through this rename of a finished temp file, so a half-written
        // file never carries its name.
        if (!tmp.renameTo(dst)) {
            if (!tmp.delete()) tmp.deleteOnExit();
            throw new IOException("rename failed");
        }
    }

    /** Drops in-memory resolutions and failure stamps; the cached files stay. */
    static synchronized void reset() {
        // Cleared failure stamps let the next request retry at once.
        RESOLVED.clear();
        FAILED.clear();
    }
}
