package dev.dravirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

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
        TestSupport.callAs(context, "com.vivo.systemuiplugin");
    }

    @Test
    public void listAnswersShownFontsAndHelloRecordsTheCaller() {
        store.setShown("lf.geist", false);
        Bundle list = resolver.call(FontsProvider.CONTENT_URI, "list", null, null);
        List<FontSpec> fonts = FontList.fromBundle(list);
        assertEquals(store.shown().size(), fonts.size());
        assertTrue(fonts.stream().noneMatch(f -> f.id.equals("lf.geist")));
        assertEquals(0L, store.lastSeen("com.vivo.systemuiplugin"));

        Bundle hello = resolver.call(FontsProvider.CONTENT_URI, "hello", null, null);
        assertEquals(fonts.size(), FontList.fromBundle(hello).size());
        assertTrue(store.lastSeen("com.vivo.systemuiplugin") > 0);
        assertNull(resolver.call(FontsProvider.CONTENT_URI, "other", null, null));
    }

    @Test
    public void openFileServesAStoredCustomFont() throws Exception {
        FontSpec font = store.importFont(resolver, Uri.fromFile(TestSupport.asset(context, "fonts/geist.ttf")));
        try (InputStream in = resolver.openInputStream(FontsProvider.customUri(font.id))) {
            assertArrayEquals(Files.readAllBytes(store.customFile(font.id).toPath()), in.readAllBytes());
        }
    }
}
