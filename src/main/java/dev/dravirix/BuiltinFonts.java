/*
 * Holds the fixed catalogue of bundled fonts: a static initializer builds the list once through
 * add, which derives each spec's id and asset path from a short key, then freezes it as ALL. byId
 * looks up a spec by id, and categoryOrder turns a category key into its position in CATEGORIES
 * for sorting. Nothing here changes after class initialization, so reads need no locking.
 */
package dev.dravirix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The spec of every font the module ships.
 */
final class BuiltinFonts {

    /**
     * Category keys, stored in each spec's category field; SAMSUNG is declared before APPLE here,
     * but display order comes only from CATEGORIES, where APPLE is first.
     */
    static final String SAMSUNG = "samsung";
    static final String APPLE = "apple";
    static final String GOOGLE = "google";
    static final String XIAOMI = "xiaomi";
    static final String OPPO = "oppo";
    static final String HUAWEI = "huawei";
    static final String NOTHING = "nothing";
    static final String MOTOROLA = "motorola";
    static final String OTHER = "other";
    static final String CUSTOM = "custom";

    /** Categories in display order. */
    static final String[] CATEGORIES = {
            APPLE, SAMSUNG, GOOGLE, XIAOMI, OPPO, HUAWEI, NOTHING,
            MOTOROLA, OTHER, CUSTOM,
    };

    /**
     * Every built-in font, in list order. Weight bounds of 0, 0, 0 mean
     * no weight range is given.
     */
    static final List<FontSpec> ALL;

    static {
        // The list is built in add-call order, which becomes the list order of ALL and the order
        // byId scans in.
        List<FontSpec> fonts = new ArrayList<>();
        // Apple.
        add(fonts, "sf_pro", "SF Pro", APPLE, "otf", 1, 1000, 400);
        // The last three arguments are minimum, maximum and default weight, so SF Pro spans 1 to
        // 1000 with 400 as its default.
        add(fonts, "sf_rounded", "SF Pro Rounded", APPLE, "otf", 1, 1000, 400);
        add(fonts, "sf_soft", "SF Soft", APPLE, "otf", 1, 1000, 400);
        add(fonts, "sf_compact_soft", "SF Compact Soft", APPLE, "otf", 100, 900, 500);
        add(fonts, "sf_stencil", "SF Stencil", APPLE, "otf", 1, 1000, 400);
        add(fonts, "sf_rail", "SF Rail", APPLE, "otf", 1, 400, 400);
        // All three zero: this font gives no weight range.
        add(fonts, "sf_rail_rounded", "SF Rail Rounded", APPLE, "otf", 0, 0, 0);
        add(fonts, "sf_adaptive", "SF Adaptive", APPLE, "otf", 1, 1000, 400);
        add(fonts, "sf_adaptive_soft", "SF Adaptive Soft", APPLE, "otf", 1, 1000, 400);
        add(fonts, "new_york", "New York", APPLE, "otf", 300, 1000, 400);
        add(fonts, "new_york_soft", "New York Soft", APPLE, "otf", 300, 1000, 400);
        add(fonts, "adt_slab", "ADT Slab", APPLE, "otf", 300, 1000, 400);
        add(fonts, "adt_slab_soft", "ADT Slab Soft", APPLE, "otf", 300, 1000, 400);
        // Samsung.
        add(fonts, "samsung_big_clock", "Big Clock (Beta)", SAMSUNG, "ttf", 0, 0, 0);
        // The extension argument picks the asset file, so each entry's extension must match the
        // file shipped under fonts/ for its key.
        add(fonts, "samsung_capriola", "Capriola", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_clock_classic", "Clock Classic", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_clock_stripe", "Clock Stripe", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_clock_2021", "Clock 2021", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_modex", "Clock Modex", SAMSUNG, "ttf", 100, 900, 400);
        add(fonts, "samsung_stamp", "Clock Stamp", SAMSUNG, "ttf", 100, 900, 400);
        add(fonts, "samsung_trimex", "Clock Trimex", SAMSUNG, "ttf", 100, 900, 400);
        add(fonts, "samsung_fredericka", "Fredericka the Great", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_gwnum", "GWNum 2019", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_lato", "Lato", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_secnum_regular", "New SEC Num Regular", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_secnum_semibold", "New SEC Num SemiBold", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_clock_default", "One UI Clock Default", SAMSUNG, "ttf", 100, 900, 400);
        add(fonts, "samsung_clock_compact", "One UI Clock Compact Rounded", SAMSUNG, "ttf", 100, 900, 400);
        add(fonts, "samsung_sfit", "SFit Num Medium", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_fluid_regular", "Samsung One Fluid Regular", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_fluid_light", "Samsung One Fluid XLight", SAMSUNG, "ttf", 0, 0, 0);
        // The only Samsung entry with "otf", giving the path "fonts/samsung_thom_browne.otf".
        add(fonts, "samsung_thom_browne", "Thom Browne", SAMSUNG, "otf", 0, 0, 0);
        add(fonts, "samsung_sfit_bold", "SFit Num Bold", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_snum_regular", "SNum 3 Regular", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_snum_light", "SNum 3 Light", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_moxie", "Moxie Bold", SAMSUNG, "ttf", 0, 0, 0);
        add(fonts, "samsung_snum_thin", "SNum 3 Thin", SAMSUNG, "ttf", 0, 0, 0);
        // Google.
        add(fonts, "pixel_inflate", "Google Pixel Inflate", GOOGLE, "ttf", 0, 1000, 0);
        // Xiaomi.
        add(fonts, "mi_serif", "Mi Serif", XIAOMI, "ttf", 150, 700, 330);
        // OPPO.
        add(fonts, "oppo_clock", "OPPO Big Clock", OPPO, "ttf", 1, 1000, 700);
        // Huawei.
        add(fonts, "harmony_bold", "HarmonyOS Sans Super Bold", HUAWEI, "ttf", 0, 0, 0);
        // Nothing.
        add(fonts, "nothing_ntype", "Nothing NType 82", NOTHING, "ttf", 0, 0, 0);
        add(fonts, "nothing_ndot", "Nothing Ndot 55", NOTHING, "ttf", 0, 0, 0);
        add(fonts, "nothing_thin", "NothingOS Thin", NOTHING, "ttf", 0, 0, 0);
        // Motorola.
        add(fonts, "moto_milky", "Moto Milky Stacked", MOTOROLA, "ttf", 0, 0, 0);
        // Other.
        add(fonts, "bodoni_moda", "Bodoni Moda", OTHER, "ttf", 400, 900, 400);
        // Entries with 0, 0, 0 give no weight range, while geist and geist_mono give 100 to 900
        // with default 400.
        add(fonts, "dm_serif", "DM Serif Display", OTHER, "ttf", 0, 0, 0);
        add(fonts, "gravitas_one", "Gravitas One", OTHER, "ttf", 0, 0, 0);
        add(fonts, "chamberi", "Chamberi Super Display", OTHER, "ttf", 0, 0, 0);
        add(fonts, "geist", "Geist", OTHER, "ttf", 100, 900, 400);
        add(fonts, "geist_mono", "Geist Mono", OTHER, "ttf", 100, 900, 400);
        add(fonts, "creato", "Creato Display", OTHER, "ttf", 0, 0, 0);
        add(fonts, "creato_bold", "Creato Display Bold", OTHER, "ttf", 0, 0, 0);
        add(fonts, "poppins", "Poppins", OTHER, "ttf", 0, 0, 0);
        add(fonts, "comfortaa", "Comfortaa", OTHER, "ttf", 0, 0, 0);
        add(fonts, "badeen", "Badeen Display", OTHER, "ttf", 0, 0, 0);
        add(fonts, "cookierun", "CookieRun Bold", OTHER, "ttf", 0, 0, 0);
        add(fonts, "monoton", "Monoton", OTHER, "ttf", 0, 0, 0);
        add(fonts, "riviera", "Riviera", OTHER, "ttf", 0, 0, 0);
        // Wrapping in an unmodifiable view makes ALL read-only for callers.
        ALL = Collections.unmodifiableList(fonts);
    }

    /**
     * Not instantiable; all members are static.
     */
    private BuiltinFonts() {
    }

    /**
     * Appends one spec, so the caller's list grows by one entry per call.
     */
    private static void add(
            List<FontSpec> fonts,
            String key,
            String name,
            String category,
            String ext,
            int weightMin,
            int weightMax,
            int weightDefault
    ) {
        // The key is used twice, once after FontSpec.ID_PREFIX for the id and once in the path, so
        // key "geist" with "ttf" gives the path "fonts/geist.ttf"; renaming a key changes both.
        fonts.add(new FontSpec(FontSpec.ID_PREFIX + key, name, category, "fonts/" + key + "." + ext,
                weightMin, weightMax, weightDefault));
    }

    /**
     * Linear scan in list order; the first spec whose id equals the argument wins, and null is
     * returned when none match.
     */
    static FontSpec byId(String id) {
        for (FontSpec font : ALL) {
            if (font.id.equals(id)) {
                return font;
            }
        }
        return null;
    }

    /** Sort key for a category, unknown categories last. */
    static int categoryOrder(String category) {
        // Position in CATEGORIES, so "apple" gives 0, "samsung" 1 and "custom" 9.
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(category)) {
                return i;
            }
        }
        // Any other value, including null (equals never matches it), gives 10, which sorts after
        // every known category.
        return CATEGORIES.length;
    }
}
