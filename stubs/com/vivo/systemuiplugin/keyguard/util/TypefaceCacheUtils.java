// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the cache of a typeface's weight variants, keyed by font path and weight.
package com.vivo.systemuiplugin.keyguard.util;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceCacheUtils {
    /** The weight the clock currently shows. */
    public static int mCurrentWght = 400;

    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private TypefaceCacheUtils() {
    }

    /** The cached variant of base at wght, created on first use; current marks it as shown. */
    public static synchronized Typeface getTypefaceForWght(int wght, Typeface base, String path,
            boolean current) {
        Typeface typeface = CACHE.computeIfAbsent(path + "@" + wght, k -> createTypefaceForWght(base, wght));
        if (current) mCurrentWght = wght;
        return typeface;
    }

    /** Creates and caches the variants of base at the given weights ahead of use. */
    public static synchronized void loadTypefaceForWgth(String path, int[] weights, Typeface base) {
        for (int wght : weights) CACHE.computeIfAbsent(path + "@" + wght, k -> createTypefaceForWght(base, wght));
    }

    private static Typeface createTypefaceForWght(Typeface base, int wght) {
        return Typeface.create(base, wght, false);
    }
}
