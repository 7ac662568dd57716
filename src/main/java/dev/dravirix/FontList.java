/*
 * Flattens a list of FontSpec into six parallel arrays stored in a Bundle under the key constants
 * below, and rebuilds a list from such a Bundle. Font data and asset names are never stored.
 * fromBundle resolves built-in fonts again by id and recreates custom fonts from the stored
 * fields.
 */
package dev.dravirix;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundle encoding of a font list: ids, names, categories and weight ranges only, no font data.
 */
final class FontList {
    static final String IDS = "ids";
    static final String NAMES = "names";
    static final String CATEGORIES = "categories";
    static final String MIN = "wmin";
    static final String MAX = "wmax";
    static final String DEF = "wdef";

    private FontList() {}

    /**
     * Index i of every array describes fonts.get(i), so an empty list gives six empty arrays.
     */
    static Bundle toBundle(List<FontSpec> fonts) {
        int n = fonts.size();
        String[] ids = new String[n], names = new String[n], cats = new String[n];
        int[] min = new int[n], max = new int[n], def = new int[n];
        for (int i = 0; i < n; i++) {
            FontSpec f = fonts.get(i);
            ids[i] = f.id;
            names[i] = f.name;
            cats[i] = f.category;
            min[i] = f.weightMin;
            max[i] = f.weightMax;
            def[i] = f.weightDefault;
        }
        Bundle b = new Bundle();
        b.putStringArray(IDS, ids);
        b.putStringArray(NAMES, names);
        b.putStringArray(CATEGORIES, cats);
        b.putIntArray(MIN, min);
        b.putIntArray(MAX, max);
        b.putIntArray(DEF, def);
        return b;
    }

    /** Reverses {@link #toBundle}, keeping only structurally valid entries; null on a bad shape. */
    static List<FontSpec> fromBundle(Bundle b) {
        if (b == null) return null;
        String[] ids = b.getStringArray(IDS), names = b.getStringArray(NAMES), cats = b.getStringArray(CATEGORIES);
        int[] min = b.getIntArray(MIN), max = b.getIntArray(MAX), def = b.getIntArray(DEF);
        if (ids == null || names == null || cats == null || min == null || max == null || def == null) return null;
        int n = ids.length;
        // Partial data is rejected as a whole: 3 ids with only 2 names returns null rather than a
        // shortened list.
        if (names.length != n || cats.length != n || min.length != n || max.length != n || def.length != n) {
            return null;
        }
        List<FontSpec> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            if (!FontSpec.isValidId(ids[i])) continue;
            // A built-in id takes the built-in spec, and its bundled name, category and weights
            // are ignored.
            FontSpec builtin = BuiltinFonts.byId(ids[i]);
            if (builtin != null) {
                out.add(builtin);
            } else if (ids[i].startsWith(FontSpec.CUSTOM_PREFIX)) {
                // A null name falls back to the id. The FontSpec constructor resets a range such
                // as 300..300 to 400/400/400 and clamps the default into the range.
                out.add(new FontSpec(ids[i], names[i] != null ? names[i] : ids[i], BuiltinFonts.CUSTOM, null,
                        min[i], max[i], def[i]));
            }
        }
        // Ids that are neither built-in nor custom are dropped, so the result can be shorter than
        // the arrays.
        return out;
    }
}
