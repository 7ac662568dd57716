package dev.dravirix;

import java.util.Locale;

/** A lock screen font: id, display name, category, asset and weight range. */
final class FontSpec {
    /** Prefix of every lockfont id. */
    static final String ID_PREFIX = "lf.";
    /** Prefix of user-added fonts served by our provider. */
    static final String CUSTOM_PREFIX = ID_PREFIX + "c.";

    /** Font used when a pick cannot be materialized. */
    static final String FALLBACK_PATH = "/system/fonts/vivoSansClockVF.ttf";

    /** Prefix of pseudo-paths that stand for font ids; they are rewritten to real cached files. */
    static final String PATH_PREFIX = "/lockfonts/";

    /** Weight of fonts without a weight range. */
    static final int STATIC_WEIGHT = 400;

    final String id;
    final String name;
    final String category;
    /** Asset name of a built-in font; null marks a custom font. */
    final String asset;
    final int weightMin;
    final int weightMax;
    final int weightDefault;

    FontSpec(String id, String name, String category, String asset,
             int weightMin, int weightMax, int weightDefault) {
        // An empty or inverted range makes the font static. For example, 300/300/300 becomes
        // 400/400/400.
        if (weightMax <= weightMin) {
            weightMin = STATIC_WEIGHT;
            weightMax = STATIC_WEIGHT;
            weightDefault = STATIC_WEIGHT;
        }
        // Keep the default weight inside the range.
        weightDefault = Math.max(weightMin, Math.min(weightMax, weightDefault));
        this.id = id;
        this.name = name;
        this.category = category;
        this.asset = asset;
        this.weightMin = weightMin;
        this.weightMax = weightMax;
        this.weightDefault = weightDefault;
    }

    boolean supportsWeight() {
        return weightMax > weightMin;
    }

    boolean isCustom() {
        return asset == null;
    }

    String pseudoPath() {
        return PATH_PREFIX + id;
    }

    /** 'wght' variation setting for the given weight, empty when the font has no weight range. */
    String variationSettings(int weight) {
        // Weight 550 gives 'wght' 550.
        return supportsWeight()
                ? String.format(Locale.ROOT, "'wght' %d", weight)
                : "";
    }

    static boolean isOurId(Object id) {
        // isValidId rechecks the prefix, so the startsWith test only short-circuits.
        return id instanceof String && ((String) id).startsWith(ID_PREFIX) && isValidId((String) id);
    }

    static boolean isPseudoPath(Object path) {
        return idFromPath(path) != null;
    }

    /** The lockfont id behind one of our pseudo-paths, else null. */
    static String idFromPath(Object path) {
        if (!(path instanceof String)) return null;
        String s = (String) path;
        if (!s.startsWith(PATH_PREFIX)) return null;
        String id = s.substring(PATH_PREFIX.length());
        return isValidId(id) ? id : null; // no traversal or stray characters reach a file name
    }

    static boolean isValidId(String id) {
        // Ids are 4 to 64 characters of lowercase letters, digits, '_' and '.', with no "..".
        // Having no '/', an id always stays a single file-name component.
        if (id == null || !id.startsWith(ID_PREFIX) || id.length() <= ID_PREFIX.length()
                || id.length() > 64) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.')) {
                return false;
            }
        }
        return !id.contains("..");
    }

    /** The id without its lockfont prefix. */
    String key() {
        // "lf.c.x" gives "c.x".
        return id.substring(ID_PREFIX.length());
    }

    @Override
    public String toString() {
        return id + " (" + name + ")";
    }
}
