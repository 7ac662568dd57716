package dev.dravirix;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

/**
 * Fetches the font list from {@link FontsProvider}. The first successful call uses
 * {@code "hello"}, later calls use {@code "list"}. Results are cached for a short TTL.
 */
final class RemoteCatalog {
    private RemoteCatalog() {
    }

    /** How long a cached fetch is reused before calling the provider again. */
    private static final long TTL_MS = 2000L;

    private static List<FontSpec> cached;
    private static long cachedAt;
    private static boolean greeted;

    /**
     * Returns the font list, refetching when the cache is older than {@link #TTL_MS}.
     * A failed fetch keeps the last good list, or falls back to built-ins if there is none.
     */
    static synchronized List<FontSpec> get(Context ctx) {
        // Uptime is monotonic, so wall-clock changes cannot extend or shorten the TTL.
        long now = SystemClock.uptimeMillis();
        if (cached != null && now - cachedAt < TTL_MS) {
            return cached;
        }
        // "hello" is sent until one call succeeds.
        List<FontSpec> fresh = fetch(ctx, greeted ? FontsProvider.METHOD_LIST : FontsProvider.METHOD_HELLO);
        if (fresh != null) {
            cached = fresh;
            greeted = true;
        } else if (cached == null) {
            cached = BuiltinFonts.ALL;
        }
        // Also stamped on failure, so an unavailable provider is called at most once per TTL.
        cachedAt = now;
        return cached;
    }

    /**
     * Calls {@code "hello"} on a background thread once the {@link HookEntry#appContext()}
     * context is available, and caches the result under the lock.
     */
    static void helloAsync() {
        Thread t = new Thread(() -> {
            Context ctx = HookEntry.appContext();
            int tries = 0;
            // Polls for up to 20 × 500 ms, about 10 s, then gives up silently.
            while (ctx == null && tries < 20) {
                SystemClock.sleep(500L);
                ctx = HookEntry.appContext();
                tries++;
            }
            if (ctx == null) {
                return;
            }
            List<FontSpec> loaded = fetch(ctx, FontsProvider.METHOD_HELLO);
            synchronized (RemoteCatalog.class) {
                // A failed call leaves the cache and greeting state untouched.
                if (loaded != null) {
                    greeted = true;
                    cached = loaded;
                    cachedAt = SystemClock.uptimeMillis();
                }
            }
        }, "LockFonts-hello");
        t.setDaemon(true);
        t.start();
    }

    private static List<FontSpec> fetch(Context ctx, String method) {
        if (ctx == null) {
            return null;
        }
        try {
            Bundle b = ctx.getContentResolver().call(FontsProvider.CONTENT_URI, method, null, null);
            return FontList.fromBundle(b);
        } catch (RuntimeException ignored) {
            // Provider unavailable; callers fall back to cached or built-in fonts.
            return null;
        }
    }
}
