/*
 * Calls FontsProvider through the application's ContentResolver under Robolectric, with
 * TestSupport.callAs choosing the calling package. The tests check the list and hello methods,
 * that unknown callers get nothing, and that openFile serves a custom font normalized and refuses
 * other URIs, modes and unlisted ids. They then round-trip FontList bundles and check FontSpec's
 * id, path and weight rules.
 */
package dev.dravirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontsProviderTest {
    private Context context;
    private ContentResolver resolver;
    private FontStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        store = new FontStore(context);
        // Each test starts as a caller the provider accepts; one test switches to another package.
        TestSupport.callAs(context, "com.vivo.systemuiplugin");
    }

    @Test
    public void listAnswersShownFontsAndHelloRecordsTheCaller() {
        store.setShown("lf.geist", false);
        // list answers with the shown fonts, so the font hidden just before is missing.
        Bundle list = resolver.call(FontsProvider.CONTENT_URI, "list", null, null);
        List<FontSpec> fonts = FontList.fromBundle(list);
        assertEquals(store.shown().size(), fonts.size());
        assertTrue(fonts.stream().noneMatch(f -> f.id.equals("lf.geist")));
        // list alone records no visit; lastSeen stays 0 until hello.
        long before = store.lastSeen("com.vivo.systemuiplugin");
        assertEquals(0L, before);

        Bundle hello = resolver.call(FontsProvider.CONTENT_URI, "hello", null, null);
        assertEquals(fonts.size(), FontList.fromBundle(hello).size());
        assertTrue(store.lastSeen("com.vivo.systemuiplugin") > 0);
        // Any other method name gives null.
        assertNull(resolver.call(FontsProvider.CONTENT_URI, "other", null, null));
    }

    @Test
    public void callersOutsideTheClientsGetNothing() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        TestSupport.callAs(context, "com.example.other");
        // An unknown package gets null from call, leaves no lastSeen entry and is refused the font
        // file with a SecurityException.
        assertNull(resolver.call(FontsProvider.CONTENT_URI, "hello", null, null));
        assertEquals(0L, store.lastSeen("com.example.other"));
        assertThrows(SecurityException.class, () -> resolver.openInputStream(FontsProvider.customUri(font.id)));
    }

    @Test
    public void openFileServesAStoredCustomFontAfterNormalizingIt() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        File source = TestSupport.asset(context, "fonts/geist.ttf");
        byte[] normalized = Files.readAllBytes(store.customFile(font.id).toPath());
        // An entry stored before normalizing existed: the raw file, format version 2.
        Files.copy(source.toPath(), store.customFile(font.id).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SharedPreferences prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("lockfonts", Context.MODE_PRIVATE);
        prefs.edit().putString("custom_fonts", prefs.getString("custom_fonts", "").replace("\"v\":3", "\"v\":2")).commit();
        try (InputStream in = resolver.openInputStream(FontsProvider.customUri(font.id))) {
            assertArrayEquals(normalized, in.readAllBytes());
        }
    }

    @Test
    public void openFileRefusesOtherPathsModesAndUnlistedIds() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        Uri uri = FontsProvider.customUri(font.id);
        // Refused: write mode, a custom path without an id, an id under another segment, and a
        // valid id whose file exists but which is not in the store's list.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
        Uri base = FontsProvider.CONTENT_URI;
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(base.buildUpon().appendPath("custom").build()));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(base.buildUpon().appendPath("fonts").appendPath(font.id).build()));
        String unlisted = "lf.c.0123456789abcdef";
        Files.write(store.customFile(unlisted).toPath(), new byte[] {1, 2, 3});
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(FontsProvider.customUri(unlisted)));
    }

    @Test
    public void fontListBundlesKeepOnlyWellFormedEntries() {
        FontSpec custom = new FontSpec("lf.c.0123456789abcdef", "Mine", "custom", null, 100, 900, 450);
        List<FontSpec> back = FontList.fromBundle(FontList.toBundle(Arrays.asList(BuiltinFonts.byId("lf.geist"), custom)));
        // A built-in comes back as the very registry instance, and a custom one keeps its name and
        // default weight.
        assertSame(BuiltinFonts.byId("lf.geist"), back.get(0));
        assertEquals("Mine", back.get(1).name);
        assertEquals(450, back.get(1).weightDefault);

        Bundle b = FontList.toBundle(Arrays.asList(custom, custom, custom, custom));
        // The ids are overwritten. The built-in keeps its registry name, not the bundle's, and the
        // lf. id missing from the registry and the malformed id are dropped. The custom id with a
        // null name falls back to the id, and its max of 50, below the min of 100, leaves it
        // static.
        b.putStringArray(FontList.IDS, new String[] {"lf.geist", "lf.nope", "not an id", "lf.c.aaaaaaaaaaaaaaaa"});
        b.putStringArray(FontList.NAMES, new String[] {"Renamed", "Nope", "Bad", null});
        b.putIntArray(FontList.MAX, new int[] {900, 900, 900, 50});
        back = FontList.fromBundle(b);
        assertEquals(2, back.size());
        assertEquals("Geist", back.get(0).name);
        assertEquals("lf.c.aaaaaaaaaaaaaaaa", back.get(1).name);
        assertEquals(FontSpec.STATIC_WEIGHT, back.get(1).weightDefault);

        // An array whose length differs from the others, a missing array, or a null bundle makes
        // fromBundle return null for the whole list.
        b.putIntArray(FontList.DEF, new int[3]);
        assertNull(FontList.fromBundle(b));
        b.remove(FontList.DEF);
        assertNull(FontList.fromBundle(b));
        assertNull(FontList.fromBundle(null));
    }

    @Test
    public void fontSpecIdsPseudoPathsAndWeights() {
        assertTrue(FontSpec.isValidId("lf.c.0123456789abcdef"));
        // Rejected: null, nothing after lf., a missing prefix, an upper-case letter, a double dot,
        // and a 65-character id.
        for (String id : new String[] {null, "lf.", "geist", "lf.Geist", "lf.a..b", "lf." + "a".repeat(62)}) {
            assertFalse(String.valueOf(id), FontSpec.isValidId(id));
        }
        // Only a plain /lockfonts/ path gives an id. A path that climbs out with .. gives null,
        // and so does the File form of a good path.
        assertEquals("lf.geist", FontSpec.idFromPath("/lockfonts/lf.geist"));
        assertNull(FontSpec.idFromPath("/lockfonts/lf.c/../../x"));
        assertNull(FontSpec.idFromPath(new File("/lockfonts/lf.geist")));
        assertFalse(FontSpec.isPseudoPath("/system/fonts/lf.geist"));
        assertTrue(FontSpec.isOurId("lf.c.x1"));
        assertFalse(FontSpec.isOurId("vivo_sans"));

        // Equal min and max make a static font: min becomes STATIC_WEIGHT and no variation
        // settings are written.
        FontSpec flat = new FontSpec("lf.x", "X", "other", null, 300, 300, 300);
        assertEquals(FontSpec.STATIC_WEIGHT, flat.weightMin);
        assertEquals("", flat.variationSettings(550));
        // A default of 950 is held to the max of 900, and key drops the lf. prefix.
        FontSpec variable = new FontSpec("lf.c.y", "Y", "custom", null, 100, 900, 950);
        assertEquals(900, variable.weightDefault);
        assertEquals("'wght' 550", variable.variationSettings(550));
        assertEquals("c.y", variable.key());
    }
}
