/*
 * Keeps the font catalogue that the provider serves: the built-in fonts plus imported custom
 * fonts, a set of hidden ids, and per-client last-seen times, all in shared preferences and files
 * in device-protected storage, which is readable before the user unlocks. Custom fonts are a JSON
 * array under one preference key, and every read-modify-write of that array holds the static LOCK.
 * An import copies the source to a temp file while hashing it, derives the id from the hash,
 * rejects duplicates, checks the font, stores a normalised copy and then appends the entry. Calls
 * that change state end with notifyChanged, which pings the provider Uri so clients can reload.
 */
package dev.dravirix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Font list, visibility settings and imported custom fonts, kept in
 * device-protected storage.
 */
final class FontStore {

    /**
     * 40L << 20 is 40 × 1,048,576 = 41,943,040 bytes (40 MiB); copyHashed aborts as soon as its
     * running total passes this.
     */
    static final long MAX_FONT_BYTES = 40L << 20;

    private static final String PREFS = "lockfonts";
    private static final String KEY_CUSTOM = "custom_fonts";
    private static final String KEY_HIDDEN = "hidden";
    /**
     * Prefix for one long per client, keyed by the client's package name appended to it.
     */
    private static final String KEY_SEEN = "seen_";
    /**
     * Per-entry format version in the custom list. Entries below FontNormalizer.VERSION are
     * rewritten by normalizeCustoms.
     */
    private static final String KEY_VERSION = "v";

    /** "0123456789", checked for glyph coverage before accepting a custom font. */
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /**
     * Static, so custom-list edits are serialised across every FontStore instance in the process,
     * not only within one.
     */
    private static final Object LOCK = new Object();

    private final Context deviceContext;
    private final SharedPreferences prefs;

    FontStore(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Prefs and files live in device-protected storage.
        deviceContext = app.isDeviceProtectedStorage() ? app : app.createDeviceProtectedStorageContext();
        prefs = deviceContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- fonts ---------------------------------------------------------

    List<FontSpec> all() {
        List<FontSpec> list = new ArrayList<>(BuiltinFonts.ALL);
        list.addAll(customs());
        return list;
    }

    /**
     * Output is grouped in the order of BuiltinFonts.CATEGORIES, so a font whose category is not
     * in that list never appears; all() is rebuilt, and the custom JSON reparsed, once per
     * category.
     */
    List<FontSpec> shown() {
        Set<String> hidden = hidden();
        List<FontSpec> list = new ArrayList<>();
        for (String category : BuiltinFonts.CATEGORIES) {
            for (FontSpec font : all()) {
                if (font.category.equals(category) && !hidden.contains(font.id)) list.add(font);
            }
        }
        return list;
    }

    boolean isShown(String id) {
        return !hidden().contains(id);
    }

    void setShown(String id, boolean shown) {
        // Edits a copy, since SharedPreferences does not allow the set it returns to be modified
        // in place.
        Set<String> hidden = new HashSet<>(hidden());
        if (shown) hidden.remove(id); else hidden.add(id);
        prefs.edit().putStringSet(KEY_HIDDEN, hidden).apply();
        notifyChanged();
    }

    void setCategoryShown(String category, boolean shown) {
        Set<String> hidden = new HashSet<>(hidden());
        // Covers built-in and custom fonts alike; ids of other categories in the hidden set are
        // left as they are.
        for (FontSpec font : all()) {
            if (!font.category.equals(category)) continue;
            if (shown) hidden.remove(font.id); else hidden.add(font.id);
        }
        prefs.edit().putStringSet(KEY_HIDDEN, hidden).apply();
        notifyChanged();
    }

    private Set<String> hidden() {
        Set<String> value = prefs.getStringSet(KEY_HIDDEN, null);
        return value != null ? value : new HashSet<>();
    }

    FontSpec find(String id) {
        // Built-in fonts are searched first, so a built-in with the same id as a custom entry
        // wins.
        for (FontSpec font : all()) if (font.id.equals(id)) return font;
        return null;
    }

    // ---- custom fonts --------------------------------------------------

    List<FontSpec> customs() {
        List<FontSpec> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String id = o.getString("id");
                // Entries need a valid id with the custom prefix; others are skipped. Missing
                // weights read as 0 and a missing name falls back to the id.
                if (!FontSpec.isValidId(id) || !id.startsWith(FontSpec.CUSTOM_PREFIX)) continue;
                list.add(new FontSpec(id, o.optString("name", id), BuiltinFonts.CUSTOM,
                        null, o.optInt("min"), o.optInt("max"), o.optInt("def")));
            }
        } catch (JSONException ignored) {
            // corrupt prefs yield the fonts read so far
        }
        return list;
    }

    /** The imported file for a custom font, or null. */
    File customFile(String id) {
        // The id is validated before it becomes a path. For example CUSTOM_PREFIX +
        // "ab12cd34ef56ab78" maps to custom/ab12cd34ef56ab78.font.
        if (!FontSpec.isValidId(id) || !id.startsWith(FontSpec.CUSTOM_PREFIX)) return null;
        return new File(customDir(), id.substring(FontSpec.CUSTOM_PREFIX.length()) + ".font");
    }

    private File customDir() {
        File dir = new File(deviceContext.getFilesDir(), "custom");
        // If the subdirectory cannot be created, files go straight into the app's files directory.
        if (!dir.isDirectory() && !dir.mkdirs()) dir = deviceContext.getFilesDir();
        return dir;
    }

    /**
     * Import a font from any content Uri. Caps the size, refuses duplicates, and
     * only registers a font that has glyphs for all digits.
     *
     * @throws ImportException with a reason code the activity can show.
     */
    FontSpec importFont(ContentResolver resolver, Uri source) throws ImportException {
        // Every import step works on this one temp file, and each failure path below deletes it
        // before throwing.
        File tmp = new File(customDir(), "import.tmp");
        String digest;
        try (InputStream in = resolver.openInputStream(source)) {
            if (in == null) throw new ImportException(ImportException.IO, null, null);
            digest = copyHashed(in, tmp);
        } catch (FontInfo.BadFontException e) {
            deleteQuietly(tmp);
            throw new ImportException(ImportException.NOT_A_FONT, null, e);
        } catch (IOException e) {
            deleteQuietly(tmp);
            // The size cap is told apart from other I/O errors only by the "too large" message
            // that copyHashed throws.
            boolean tooBig = e.getMessage() != null && e.getMessage().startsWith("too large");
            throw new ImportException(tooBig ? ImportException.TOO_BIG : ImportException.IO, null, e);
        }

        // The first 16 hex digits (64 bits) of the SHA-256, so the same bytes always get the same
        // id and a second import of a file ends in DUPLICATE with the stored entry.
        String id = FontSpec.CUSTOM_PREFIX + digest.substring(0, 16);
        FontSpec existing = find(id);
        if (existing != null) {
            deleteQuietly(tmp);
            throw new ImportException(ImportException.DUPLICATE, existing, null);
        }

        FontInfo info;
        try {
            // Metadata is read first, then the digits are checked, so a WOFF or unparsable file is
            // reported before glyph coverage is tested.
            info = FontInfo.read(tmp);
            checkRenders(tmp);
        } catch (FontInfo.BadFontException e) {
            deleteQuietly(tmp);
            // A WOFF reason is reported as WOFF; every other reason as not a font.
            throw new ImportException(e.reason == FontInfo.BadFontException.WOFF
                    ? ImportException.WOFF : ImportException.NOT_A_FONT, null, e);
        } catch (ImportException e) {
            deleteQuietly(tmp);
            throw e;
        } catch (IOException | RuntimeException e) {
            // Font.Builder.build() may throw on files it cannot parse.
            deleteQuietly(tmp);
            throw new ImportException(ImportException.NOT_A_FONT, null, e);
        }

        String name = info.displayName();
        if (name == null) name = documentName(resolver, source);
        // Name fallback chain: the font's own name, then the document name, then a hash tag; a
        // digest starting "3fa9c0" gives "Font 3FA9C0".
        if (name == null) name = "Font " + digest.substring(0, 6).toUpperCase(Locale.ROOT);
        int min = 0, max = 0, def = 0;
        // Without a weight axis all three weights stay 0. With one, each is rounded and clamped,
        // so a minimum of 0.4 becomes 1.
        if (info.hasWeightAxis) {
            min = clampWeight(info.weightMin);
            max = clampWeight(info.weightMax);
            def = clampWeight(info.weightDefault);
        }

        File dest = customFile(id);
        if (dest == null) {
            deleteQuietly(tmp);
            throw new ImportException(ImportException.IO, null, null);
        }
        // Store the normalized form; if normalizing fails, keep the file as imported.
        try {
            // On failure any partial dest is removed and the raw temp file is moved into place
            // instead; when the rename also fails the import ends with IO.
            FontNormalizer.normalize(tmp, dest);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(dest);
            if (!tmp.renameTo(dest)) {
                deleteQuietly(tmp);
                throw new ImportException(ImportException.IO, null, e);
            }
        }
        // After a successful normalise this removes the temp file; after the fallback rename it is
        // already gone and nothing happens.
        deleteQuietly(tmp);
        FontSpec font = new FontSpec(id, name, BuiltinFonts.CUSTOM, null, min, max, def);

        try {
            synchronized (LOCK) {
                // The entry records FontNormalizer.VERSION, so normalizeCustoms leaves a freshly
                // imported font alone.
                JSONArray array = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
                array.put(new JSONObject()
                        .put("id", id).put("name", name)
                        .put("min", font.weightMin).put("max", font.weightMax).put("def", font.weightDefault)
                        .put(KEY_VERSION, FontNormalizer.VERSION));
                prefs.edit().putString(KEY_CUSTOM, array.toString()).apply();
            }
        } catch (JSONException e) {
            // The stored file is removed when the entry cannot be written, so no file is left
            // without a list entry.
            deleteQuietly(dest);
            throw new ImportException(ImportException.IO, null, e);
        }
        notifyChanged();
        return font;
    }

    /**
     * Normalise every custom font stored under an older version. A font whose
     * normalisation fails keeps its old version and is tried again next time.
     *
     * @return true when a file on disk was rewritten.
     */
    boolean normalizeCustoms() {
        // Only entries below the current version are processed; each is normalised into a ".norm"
        // sibling that is then renamed over the original.
        boolean changed = false;
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
                boolean versionsChanged = false;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    if (o.optInt(KEY_VERSION) >= FontNormalizer.VERSION) continue;
                    File file = customFile(o.optString("id"));
                    // An entry whose file is missing still has its version raised, without any
                    // rewrite, so it is not checked again.
                    if (file != null && file.isFile()) {
                        File tmp = new File(file.getPath() + ".norm");
                        try {
                            FontNormalizer.normalize(file, tmp);
                            if (!tmp.renameTo(file)) {
                                deleteQuietly(tmp);
                                // A failed rename or normalise skips the version bump, so that
                                // font is retried on the next call.
                                continue;
                            }
                        } catch (IOException | RuntimeException ignored) {
                            deleteQuietly(tmp);
                            continue;
                        }
                        changed = true;
                        deleteQuietly(tmp);
                    }
                    o.put(KEY_VERSION, FontNormalizer.VERSION);
                    versionsChanged = true;
                }
                // The preferences are written only when at least one version was raised.
                if (versionsChanged) prefs.edit().putString(KEY_CUSTOM, array.toString()).apply();
            } catch (JSONException ignored) {
            }
        }
        return changed;
    }

    void rename(String id, String name) {
        // Blank names are ignored and the stored name is trimmed, so "  Sans  " is saved as
        // "Sans".
        if (name == null || name.trim().isEmpty()) return;
        updateCustoms(id, name.trim(), false);
    }

    void removeCustom(String id) {
        // The list entry goes first, then the file, then the id in the hidden set, which is
        // written back only if it was present.
        updateCustoms(id, null, true);
        File file = customFile(id);
        if (file != null) deleteQuietly(file);
        Set<String> hidden = new HashSet<>(hidden());
        if (hidden.remove(id)) prefs.edit().putStringSet(KEY_HIDDEN, hidden).apply();
        notifyChanged();
    }

    /**
     * Rebuilds the array, dropping or renaming every entry whose id matches; if the stored JSON
     * cannot be parsed, nothing is written.
     */
    private void updateCustoms(String id, String name, boolean remove) {
        synchronized (LOCK) {
            try {
                JSONArray array = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
                JSONArray kept = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    if (!id.equals(o.optString("id"))) {
                        kept.put(o);
                    } else if (!remove) {
                        o.put("name", name);
                        kept.put(o);
                    }
                }
                prefs.edit().putString(KEY_CUSTOM, kept.toString()).apply();
            } catch (JSONException ignored) {
            }
        }
        notifyChanged();
    }

    // ---- import helpers ------------------------------------------------

    /** Rounds a {@code wght} value into 1..1000. */
    static int clampWeight(float value) {
        // Examples: 0.4 rounds to 0 and is raised to 1; 950.6 becomes 951; 1200 is capped at 1000.
        return Math.max(1, Math.min(1000, Math.round(value)));
    }

    /** Throws {@code NO_DIGITS} unless the font has a glyph for every digit. */
    static void checkRenders(File file) throws IOException, ImportException {
        // Builds a real Typeface from the file and asks Paint.hasGlyph for each digit; a build
        // failure surfaces as an exception that importFont reports as NOT_A_FONT.
        Font font = new Font.Builder(file).build();
        Typeface typeface = new Typeface.CustomFallbackBuilder(
                new FontFamily.Builder(font).build()).build();
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        for (String digit : DIGITS) {
            if (!paint.hasGlyph(digit)) throw new ImportException(ImportException.NO_DIGITS, null, null);
        }
    }

    /** Stream to disk and hash in one pass, capped at {@link #MAX_FONT_BYTES}. */
    private static String copyHashed(InputStream in, File dest) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        long total = 0;
        // A 64 KiB buffer; the size check runs before the write, so the chunk that crosses the cap
        // never reaches disk.
        byte[] buffer = new byte[65536];
        try (OutputStream out = new FileOutputStream(dest)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                total += n;
                if (total > MAX_FONT_BYTES) throw new IOException("too large");
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        }
        // A font is at least a table directory; anything shorter isn't one.
        if (total < 12) throw new FontInfo.BadFontException(FontInfo.BadFontException.NOT_A_FONT, "empty file");
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give a 64-character string for SHA-256.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Uses the provider's display name, else the Uri's last path segment, then strips any
     * directory and extension, so "fonts/Roboto-Bold.ttf" gives "Roboto-Bold"; a leading-dot name
     * like ".ttf" keeps its dot because dot must be above 0.
     */
    private static String documentName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) return null;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        name = name.trim();
        return name.isEmpty() ? null : name;
    }

    private static void deleteQuietly(File file) {
        // A file that cannot be deleted now is queued for deletion when the process exits.
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }

    // ---- clients -------------------------------------------------------

    /** Record when a client package last asked. */
    void markSeen(String caller) {
        // Bounded so an oversized package name is not stored.
        if (caller == null || caller.length() > 100) return;
        // Stores wall-clock milliseconds; lastSeen returns 0 for a client that never called
        // markSeen.
        prefs.edit().putLong(KEY_SEEN + caller, System.currentTimeMillis()).apply();
    }

    long lastSeen(String caller) {
        return prefs.getLong(KEY_SEEN + caller, 0L);
    }

    // ---------------------------------------------------------------------

    private void notifyChanged() {
        try {
            // Failures are swallowed so that a completed store change is never reported as failed.
            deviceContext.getContentResolver().notifyChange(FontsProvider.CONTENT_URI, null);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Carries one of the reason codes below and, only for DUPLICATE, the font that is already
     * stored.
     */
    static final class ImportException extends Exception {
        static final int TOO_BIG = 1;
        static final int NOT_A_FONT = 2;
        static final int WOFF = 3;
        static final int NO_DIGITS = 4;
        static final int DUPLICATE = 5;
        static final int IO = 6;

        final int reason;
        final FontSpec existing;

        ImportException(int reason, FontSpec existing, Throwable cause) {
            super("import failed: " + reason, cause);
            this.reason = reason;
            this.existing = existing;
        }
    }
}
