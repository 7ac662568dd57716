/*
 * Checks the rules the module's hooks rely on by calling them directly, without loading the module
 * through the host: FontResolver's mapping, retry delay and size limit, RemoteCatalog's hello and
 * cache lifetime, PluginHooks' allow-list and selected font name, and BigClock's digit spans.
 * setUp makes provider calls come from the plugin's package, clears the module's static caches as
 * a new process would, and points HookEntry.modulePath at the built APK, which built-in fonts need
 * in order to resolve. Time-dependent rules are driven by advancing the main looper's clock.
 */
package dev.dravirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the module's jobs rest on: resolving fonts, the catalog, the allow-list, names and digits. */
@RunWith(RobolectricTestRunner.class)
public class ModuleRulesTest {
    private Context context;
    private FontStore store;

    /**
     * Statics outlive a single test, so the cached catalog and resolutions must be cleared before
     * each one.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        store = new FontStore(context);
        TestSupport.callAs(context, HookEntry.PLUGIN);
        ModuleHost.freshProcess();
        HookEntry.modulePath = ModuleHost.APK.getAbsolutePath();
    }

    /**
     * Moves the main looper's clock forward and runs what falls due; the resolver's retry delay
     * and the catalog's lifetime are measured on this clock.
     */
    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void resolverMapsLegacyIdsAndFallsBackForUnknownOnes() {
        // A legacy built-in id still resolves, to a cached file named after the font it now maps
        // to.
        String modex = FontResolver.resolve("/lockfonts/lf.samsung_modex_mono");
        assertTrue(new File(modex).getName().startsWith("samsung_modex-"));
        assertEquals("lf.samsung_clock_compact", FontResolver.legacyBuiltinId("lf.samsung_clock_h"));
        assertEquals("lf.geist", FontResolver.legacyBuiltinId("lf.geist"));
        // An id that matches no known font, custom or built-in, resolves to the fallback path; a
        // path outside /lockfonts/ is returned unchanged.
        assertEquals(FontSpec.FALLBACK_PATH, FontResolver.resolve("/lockfonts/lf.c.0123456789abcdef"));
        assertEquals("/system/fonts/a.ttf", FontResolver.resolve("/system/fonts/a.ttf"));
    }

    @Test
    public void resolverRetriesAFailedFontOnlyAfterTenSeconds() {
        // Without a module path the built-in cannot be read, so the first lookup fails and that
        // failure is remembered.
        HookEntry.modulePath = null;
        assertNull(FontResolver.realPath("lf.geist"));
        HookEntry.modulePath = ModuleHost.APK.getAbsolutePath();
        // At 9 seconds the failure is still remembered even though the path is back; at 11 seconds
        // it is past the 10-second wait, so the lookup runs again and succeeds.
        advance(9);
        assertNull(FontResolver.realPath("lf.geist"));
        advance(2);
        assertTrue(new File(FontResolver.realPath("lf.geist")).isFile());
    }

    @Test
    public void resolverRefusesCustomFontsOverFortyMiB() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        try (FileOutputStream out = new FileOutputStream(store.customFile(font.id), true)) {
            // Appending MAX_FONT_BYTES zero bytes to the existing custom file puts it over the
            // limit whatever its first size was.
            out.write(new byte[(int) FontStore.MAX_FONT_BYTES]);
        }
        assertNull(FontResolver.realPath(font.id));
        File cache = new File(context.createDeviceProtectedStorageContext().getCacheDir(), "lockfonts");
        // The refused file is never copied into the lockfonts cache directory.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void catalogSaysHelloThenListsAfterItsTtlAndFallsBackToBuiltIns() throws Exception {
        // The first fetch also says hello, which stamps the plugin's last-seen time.
        List<FontSpec> first = RemoteCatalog.get(context);
        long hello = store.lastSeen(HookEntry.PLUGIN);
        assertTrue(hello > 0);
        assertEquals(store.shown().size(), first.size());
        store.setShown("lf.geist", false);
        advance(1);
        // One second later the same list instance comes back, although a font was hidden.
        assertSame(first, RemoteCatalog.get(context));
        advance(2);
        // Three seconds after the first fetch the list is fetched again and lacks the hidden font,
        // but no second hello is sent, so last-seen is unchanged.
        List<FontSpec> fresh = RemoteCatalog.get(context);
        assertEquals(first.size() - 1, fresh.size());
        assertEquals(hello, store.lastSeen(HookEntry.PLUGIN));

        ModuleHost.freshProcess();
        // In a new process whose calls come from another package, the catalog falls back to the
        // built-in list itself.
        TestSupport.callAs(context, "com.example.other");
        assertSame(BuiltinFonts.ALL, RemoteCatalog.get(context));
    }

    @Test
    public void allowListAdmitsEveryPseudoPath() {
        // Pseudo paths take index 0 and real paths keep their list index; a path that climbs out
        // of /lockfonts/ with .. is refused with -1.
        PluginHooks.AllowList list = new PluginHooks.AllowList(Arrays.asList("/system/fonts/a.ttf", "/system/fonts/b.ttf"));
        assertEquals(1, list.indexOf("/system/fonts/b.ttf"));
        assertEquals(0, list.indexOf("/lockfonts/lf.geist"));
        assertEquals(-1, list.indexOf("/lockfonts/../geist"));
    }

    /** A picker item and adapter shaped like the plugin's. */
    static final class Item {
        String fontId;
        String fontPath;
        boolean isSelected;

        Item(String fontId, String fontPath, boolean isSelected) {
            this.fontId = fontId;
            this.fontPath = fontPath;
            this.isSelected = isSelected;
        }
    }

    static final class Adapter {
        List<Item> fontList;
        /**
         * Null until set, as before the plugin's first data.
         */
        Integer isFirstData;
        int selectedPosition;
    }

    @Test
    public void selectedFontNameFollowsTheSelectionAndNamesEachKindOfFont() {
        Adapter adapter = new Adapter();
        adapter.fontList = Arrays.asList(new Item("vivo", "/system/fonts/Clock Sans.ttf", false),
                new Item("vivo2", "/system/fonts/Second.ttf", true), new Item("lf.geist", "/lockfonts/lf.geist", false),
                new Item("lf.samsung_clock_mono", "/lockfonts/lf.samsung_clock_mono", false));
        // While isFirstData is null, the item flagged as selected wins over selectedPosition, and
        // a stock font is named after its file without .ttf.
        adapter.selectedPosition = 2;
        assertEquals("Second", PluginHooks.selectedFontName(adapter));
        // Once isFirstData is set, selectedPosition picks the item: 2 is Geist and 0 is Clock
        // Sans.
        adapter.isFirstData = 0;
        assertEquals("Geist", PluginHooks.selectedFontName(adapter));
        adapter.selectedPosition = 0;
        assertEquals("Clock Sans", PluginHooks.selectedFontName(adapter));
        // A legacy id is named as the built-in font it maps to.
        adapter.selectedPosition = 3;
        assertEquals("One UI Clock Default", PluginHooks.selectedFontName(adapter));
        // A position past the end of the 4-item list gives null.
        adapter.selectedPosition = 4;
        assertNull(PluginHooks.selectedFontName(adapter));
    }

    @Test
    public void bigClockDigitsKeepTheTextsOtherSpans() {
        BigClock.thumbnail(0xFF000000, 10);
        TextView view = new TextView(context);
        SpannableString time = new SpannableString("12:34");
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        time.setSpan(bold, 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(time);
        // Each of the four digits gets a ReplacementSpan and the colon at index 2 none, while the
        // bold span over the whole text is kept.
        BigClock.apply(view, true);
        Spanned shown = (Spanned) view.getText();
        assertEquals(4, shown.getSpans(0, 5, ReplacementSpan.class).length);
        assertEquals(0, shown.getSpans(2, 3, ReplacementSpan.class).length);
        assertEquals(Arrays.asList(bold), Arrays.asList(shown.getSpans(0, 5, StyleSpan.class)));
        // Turning the digits off restores the plain text and removes the replacement spans but
        // leaves the bold span.
        BigClock.apply(view, false);
        shown = (Spanned) view.getText();
        assertEquals("12:34", shown.toString());
        assertEquals(0, shown.getSpans(0, 5, ReplacementSpan.class).length);
        assertEquals(1, shown.getSpans(0, 5, StyleSpan.class).length);
    }
}
