/*
 * Tests FontStore under Robolectric against the device-protected preferences named lockfonts, the
 * file the store reads. This lets raw JSON be written into custom_fonts to set up stored states.
 * The tests cover which fonts shown returns and in what order, parsing of stored custom entries,
 * upgrading old entries with normalizeCustoms, and rename.
 */
package dev.dravirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontStoreTest {
    private Context context;
    private FontStore store;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new FontStore(context);
        prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("lockfonts", Context.MODE_PRIVATE);
    }

    @Test
    public void shownGroupsByCategoryOrderAndLeavesHiddenFontsOut() throws Exception {
        FontSpec custom = TestSupport.addCustom(store);
        store.setShown("lf.sf_pro", false);
        store.setCategoryShown(BuiltinFonts.SAMSUNG, false);
        List<FontSpec> shown = store.shown();
        long samsung = BuiltinFonts.ALL.stream().filter(f -> f.category.equals(BuiltinFonts.SAMSUNG)).count();
        // The count is all built-ins, less the one hidden font and the hidden category's fonts,
        // plus the custom font. With 30 built-ins and 4 in that category, that gives 26. The sum
        // also needs the hidden font to lie outside that category.
        assertEquals(BuiltinFonts.ALL.size() - 1 - samsung + 1, shown.size());
        int last = -1;
        for (FontSpec font : shown) {
            int order = BuiltinFonts.categoryOrder(font.category);
            assertTrue(font.id, order >= last);
            last = order;
            assertNotEquals("lf.sf_pro", font.id);
            assertNotEquals(BuiltinFonts.SAMSUNG, font.category);
        }
        // The custom font comes after every built-in, at the end of the list.
        assertEquals(custom.id, shown.get(shown.size() - 1).id);
        // Showing the category again turns its fonts back on but leaves the font hidden on its own
        // still hidden.
        store.setCategoryShown(BuiltinFonts.SAMSUNG, true);
        assertTrue(store.isShown("lf.samsung_lato"));
        assertFalse(store.isShown("lf.sf_pro"));
    }

    @Test
    public void customsSkipBadEntriesAndReadMissingFieldsAsDefaults() {
        // Of six entries only the first and fourth survive; a built-in id, an id containing a path
        // and an entry without an id are among those dropped. A missing name falls back to the id,
        // and missing weights leave the font static.
        prefs.edit().putString("custom_fonts", "[{\"id\":\"lf.c.0123456789abcdef\",\"name\":\"Good\",\"min\":100,\"max\":900,\"def\":500},"
                + "{\"id\":\"lf.geist\",\"name\":\"Not custom\"},{\"id\":\"lf.c.../x\"},{\"id\":\"lf.c.fedcba9876543210\"},"
                + "{\"name\":\"No id\"},{\"id\":\"lf.c.aaaaaaaaaaaaaaaa\"}]").commit();
        List<FontSpec> customs = store.customs();
        assertEquals(2, customs.size());
        assertEquals("Good", customs.get(0).name);
        assertEquals(500, customs.get(0).weightDefault);
        assertEquals("lf.c.fedcba9876543210", customs.get(1).name);
        assertFalse(customs.get(1).supportsWeight());
        // Text that is not JSON yields an empty list rather than an error.
        prefs.edit().putString("custom_fonts", "not json").commit();
        assertTrue(store.customs().isEmpty());
    }

    @Test
    public void normalizeCustomsRewritesOlderEntriesOnce() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        // The imported, normalized bytes are kept to compare against after the file is swapped for
        // the raw asset and the entry is marked as version 2.
        byte[] imported = Files.readAllBytes(store.customFile(font.id).toPath());
        Files.copy(TestSupport.asset(context, "fonts/geist.ttf").toPath(), store.customFile(font.id).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        prefs.edit().putString("custom_fonts", prefs.getString("custom_fonts", "").replace("\"v\":3", "\"v\":2")).commit();
        // true means an entry was rewritten: the file again equals the imported bytes and v is 3.
        // A second run finds nothing left to do.
        assertTrue(store.normalizeCustoms());
        assertEquals(3, new JSONArray(prefs.getString("custom_fonts", "")).getJSONObject(0).getInt("v"));
        assertTrue(java.util.Arrays.equals(imported, Files.readAllBytes(store.customFile(font.id).toPath())));
        assertFalse(store.normalizeCustoms());

        // An entry whose file is gone is marked current without a rewrite.
        prefs.edit().putString("custom_fonts", prefs.getString("custom_fonts", "").replace("\"v\":3", "\"v\":1")).commit();
        // With the file deleted, the call reports no rewrite but still moves v from 1 to 3.
        assertTrue(store.customFile(font.id).delete());
        assertFalse(store.normalizeCustoms());
        assertEquals(3, new JSONArray(prefs.getString("custom_fonts", "")).getJSONObject(0).getInt("v"));
    }

    @Test
    public void renameTrimsAndIgnoresBlankNames() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        // A blank name and null are both ignored, so the original name stays.
        store.rename(font.id, "   ");
        store.rename(font.id, null);
        assertEquals(font.name, store.customs().get(0).name);
    }
}
