/*
 * Loads the module through ModuleHost into the plugin's class loader before each test and checks
 * its hooks as the plugin would call them: the extended classic font list, redirection of pseudo
 * paths to real files, the path allow-list, the weight cache bypass, the picker's previews and
 * name overlay, the AOD font path and the big clock digits. setUp first clears the module's static
 * state, so each test starts as in a new process. A recorder hooked once on Typeface.Builder's
 * constructors and Typeface.createFromFile appends every file argument to OPENED, and tests read
 * its last entry to see where a path was sent.
 */
package dev.dravirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter.TimeRecyclerFont2Adapter;
import com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter.TimeRecyclerFontAdapter;
import com.vivo.systemuiplugin.keyguard.time.ClockFontManager;
import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.time.model.TimeColorToAodEntity;
import com.vivo.systemuiplugin.keyguard.time.style.TimeComponent;
import com.vivo.systemuiplugin.keyguard.time.style.s1.S1TimeComponent;
import com.vivo.systemuiplugin.keyguard.util.PluginTypefaceManager;
import com.vivo.systemuiplugin.keyguard.util.TypefaceCacheUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module's jobs, run through HookEntry as the host loads it, with the app's provider answering. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * The class name lets the manager be loaded afresh through another class loader.
     */
    private static final String MANAGER = ClockFontManager.class.getName();
    /** Every file Typeface.Builder has been handed, after the module's redirect. */
    private static final List<String> OPENED = new ArrayList<>();

    private Context context;
    private FontStore store;

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        store = new FontStore(context);
        TestSupport.callAs(context, HookEntry.PLUGIN);
        ModuleHost.freshProcess();
        ModuleHost.load(HookEntry.PLUGIN, ClockFontManager.class.getClassLoader());
        // Locking OPENED keeps two setups from both seeing it empty and hooking twice.
        synchronized (OPENED) {
            if (OPENED.isEmpty()) {
                OPENED.add("(recording)");
                XC_MethodHook record = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        OPENED.add(String.valueOf(param.args[0]));
                    }
                };
                XposedBridge.hookAllConstructors(Typeface.Builder.class, record);
                XposedBridge.hookAllMethods(Typeface.class, "createFromFile", record);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ClockFontStyle> classicFonts() throws Throwable {
        return (List<ClockFontStyle>) ModuleHost.call(new ClockFontManager(), "getClassicFonts");
    }

    /**
     * Throws naming the id when the list lacks it, so a missing font fails with that id.
     */
    private static ClockFontStyle style(List<ClockFontStyle> fonts, String id) {
        for (ClockFontStyle font : fonts) if (font.getFontId().equals(id)) return font;
        throw new AssertionError(id);
    }

    /**
     * Loads and instantiates the manager through the given loader, so the count shows whether that
     * loader's classes were hooked.
     */
    private static int classicFontCount(ClassLoader loader) throws Throwable {
        Object manager = Class.forName(MANAGER, true, loader).getConstructor().newInstance();
        return ((List<?>) ModuleHost.call(manager, "getClassicFonts")).size();
    }

    @Test
    public void loadHooksThePluginWhenItsLoaderAppearsAndLeavesOtherPackagesAlone() throws Throwable {
        // A loader for another package is left alone: its manager lists only the stock fonts.
        int stock = ClockFontManager.stockFonts().size();
        ClassLoader other = ModuleHost.newPluginLoader();
        ModuleHost.load("com.example.app", other);
        assertEquals(stock, classicFontCount(other));

        // SystemUI's own loader is not the plugin's; the plugin's loader shows up through loadClass.
        ModuleHost.load(HookEntry.SYSTEMUI, new ClassLoader(null) { });
        ClassLoader plugin = ModuleHost.newPluginLoader();
        Class<?> loaded = (Class<?>) XposedBridge.callHooked(ClassLoader.class.getMethod("loadClass", String.class), plugin, MANAGER);
        ModuleHost.awaitHello();
        assertSame(plugin, loaded.getClassLoader());
        assertTrue(classicFontCount(plugin) > stock);

        ClassLoader direct = ModuleHost.newPluginLoader();
        // A themes package loader is hooked directly at load.
        ModuleHost.load(HookEntry.THEMES, direct);
        assertTrue(classicFontCount(direct) > stock);
    }

    @Test
    public void classicFontsAddTheProvidersCatalogWithoutRepeatingModuleEntries() throws Throwable {
        FontSpec custom = TestSupport.addCustom(store);
        store.setShown("lf.geist", false);
        // The module's catalog predates the change; a new process fetches it anew.
        ModuleHost.freshProcess();
        List<ClockFontStyle> fonts = classicFonts();
        assertEquals(ClockFontManager.stockFonts().size() + store.shown().size(), fonts.size());
        assertEquals(custom.pseudoPath(), style(fonts, custom.id).getFontPath());
        assertFalse(fonts.stream().anyMatch(f -> f.getFontId().equals("lf.geist")));
        assertTrue(store.lastSeen(HookEntry.PLUGIN) > 0);
        // The module font carries the plugin's weight fields: support flag 1 and maximum weight
        // 1000.
        assertEquals(1, ModuleHost.field(style(fonts, "lf.sf_pro"), "supportWeight"));
        assertEquals(1000, ModuleHost.field(style(fonts, "lf.sf_pro"), "weightMax"));

        // Extending a list that already holds the module's entries adds none a second time.
        List<Object> again = PluginHooks.extendFontList(fonts, ClockFontStyle.class, store.shown());
        assertEquals(fonts.size(), again.size());
    }

    @Test
    public void moduleFontPathsOpenTheRealCachedFiles() throws Throwable {
        FontSpec custom = TestSupport.addCustom(store);
        ModuleHost.call(PluginTypefaceManager.class, "getTypeface", "/lockfonts/lf.geist");
        // The pseudo path opens a cached copy whose bytes equal the geist.ttf asset.
        File builtin = new File(OPENED.get(OPENED.size() - 1));
        assertTrue(builtin.getName().startsWith("geist-"));
        assertTrue(Arrays.equals(Files.readAllBytes(TestSupport.asset(context, "fonts/geist.ttf").toPath()),
                Files.readAllBytes(builtin.toPath())));

        // createFromFile is redirected too; a custom font's copy is named from its key followed by
        // -n.
        XposedBridge.callHooked(Typeface.class.getMethod("createFromFile", File.class), null, new File(custom.pseudoPath()));
        File copy = new File(OPENED.get(OPENED.size() - 1));
        assertTrue(copy.getName().startsWith(custom.key() + "-n"));
        assertTrue(Arrays.equals(Files.readAllBytes(store.customFile(custom.id).toPath()), Files.readAllBytes(copy.toPath())));

        ModuleHost.call(PluginTypefaceManager.class, "getTypeface", "/lockfonts/lf.unknown");
        // An unknown module id opens the fallback font.
        assertEquals(FontSpec.FALLBACK_PATH, OPENED.get(OPENED.size() - 1));
    }

    @Test
    public void allowListAdmitsPseudoPathsInFieldAndGetter() throws Throwable {
        TimeComponent component = (TimeComponent) ModuleHost.create(TimeComponent.class, context);
        // The field is filtered when the component is built: pseudo paths are added, other
        // non-stock paths are not.
        List<?> field = (List<?>) ModuleHost.field(component, "normalFontPathList");
        assertTrue(field.contains("/lockfonts/lf.geist"));
        assertFalse(field.contains("/data/fonts/other.ttf"));

        List<?> got = (List<?>) ModuleHost.call(new TimeComponent(context), "getNormalFontPathList");
        // The getter also admits a custom pseudo path that the field does not list.
        assertTrue(got.contains("/lockfonts/lf.c.0123456789abcdef"));
    }

    @Test
    public void moduleTypefacesBypassTheWeightCache() throws Throwable {
        java.lang.reflect.Field field = TypefaceCacheUtils.class.getDeclaredField("CACHE");
        field.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) field.get(null);
        String path = "/lockfonts/lf.geist";
        Typeface module = (Typeface) ModuleHost.call(PluginTypefaceManager.class, "getTypeface", path);
        // The current weight is still recorded for module typefaces, but neither call stores them
        // under path@weight keys.
        ModuleHost.call(TypefaceCacheUtils.class, "getTypefaceForWght", 650, module, path, true);
        assertEquals(650, TypefaceCacheUtils.mCurrentWght);
        ModuleHost.call(TypefaceCacheUtils.class, "loadTypefaceForWgth", path, new int[] {300}, module);
        assertFalse(cache.containsKey(path + "@650"));
        assertFalse(cache.containsKey(path + "@300"));

        Typeface stock = Typeface.create("serif", Typeface.NORMAL);
        // Stock paths go through the plugin's cache as usual, keyed as path@weight.
        ModuleHost.call(TypefaceCacheUtils.class, "getTypefaceForWght", 650, stock, "/system/fonts/a.ttf", false);
        ModuleHost.call(TypefaceCacheUtils.class, "loadTypefaceForWgth", "/system/fonts/a.ttf", new int[] {300}, stock);
        assertTrue(cache.containsKey("/system/fonts/a.ttf@650"));
        assertTrue(cache.containsKey("/system/fonts/a.ttf@300"));
    }

    @Test
    public void pickerPreviewsShowModuleFontsAndTheSelectedName() throws Throwable {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        RecyclerView list = new RecyclerView(activity);
        screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        activity.setContentView(screen);
        List<ClockFontStyle> fonts = classicFonts();
        int geist = fonts.indexOf(style(fonts, "lf.geist"));
        int bigClock = fonts.indexOf(style(fonts, BigClock.ID));
        // The adapter is built with Geist selected, which the name overlay then shows.
        TimeRecyclerFontAdapter adapter = new TimeRecyclerFont2Adapter(fonts, geist);
        ImageView[] images = new ImageView[3];
        int[] positions = {geist, bigClock, 0};
        for (int i = 0; i < 3; i++) {
            TimeRecyclerFontAdapter.FontViewHolder holder = adapter.onCreateViewHolder(list, 0);
            list.addView(holder.itemView, new LinearLayout.LayoutParams(100, 100));
            ModuleHost.call(adapter, "onBindViewHolder", holder, positions[i]);
            images[i] = holder.getImageView();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Geist's preview is drawn by the module as a FontThumb, the big clock's by another
        // drawable, and position 0 gets no drawable.
        assertTrue(images[0].getDrawable() instanceof FontThumb);
        assertNotNull(images[1].getDrawable());
        assertFalse(images[1].getDrawable() instanceof FontThumb);
        assertNull(images[2].getDrawable());
        assertEquals("Geist", FontNameOverlay.currentForTest(list).label.getText().toString());

        // An overlay made before its list is attached: once the list is detached again, window
        // layouts leave the overlay alone.
        RecyclerView later = new RecyclerView(activity);
        // Shown before the list is attached; after attaching, the label is visible.
        FontNameOverlay.show(later, "Geist");
        screen.addView(later, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = FontNameOverlay.currentForTest(later).label;
        assertEquals(View.VISIBLE, label.getVisibility());
        screen.removeView(later);
        // With the list detached, a window layout leaves the label as it was.
        screen.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, label.getVisibility());
    }

    @Test
    public void aodGetsTheStockFontForPseudoPaths() throws Throwable {
        // AOD cannot draw pseudo paths, so built-in and custom pseudo paths become the fallback
        // path, both at construction and through setFont, while real paths pass through.
        TimeColorToAodEntity entity = (TimeColorToAodEntity) ModuleHost.create(TimeColorToAodEntity.class, 0xFFFFFFFF, "/lockfonts/lf.geist");
        assertEquals(FontSpec.FALLBACK_PATH, entity.getFontPath());
        ModuleHost.call(entity, "setFont", "/system/fonts/vivoTypeClock.ttf");
        assertEquals("/system/fonts/vivoTypeClock.ttf", entity.getFontPath());
        ModuleHost.call(entity, "setFont", "/lockfonts/lf.c.0123456789abcdef");
        assertEquals(FontSpec.FALLBACK_PATH, entity.getFontPath());
    }

    /**
     * Counts the digit spans; plain text that carries no spans counts as 0.
     */
    private static int digitSpans(TextView view) {
        CharSequence text = view.getText();
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ReplacementSpan.class).length : 0;
    }

    @Test
    public void bigClockDrawsTheDigitsAfterEachUpdateAndStopsForOtherFonts() throws Throwable {
        List<ClockFontStyle> fonts = classicFonts();
        S1TimeComponent clock = (S1TimeComponent) ModuleHost.create(S1TimeComponent.class, context);
        // The time is set before the font, and switching to the big clock still draws all four
        // digits in both the hour view and its Dof copy.
        ModuleHost.call(clock, "updateTime");
        ModuleHost.call(clock, "updateFont", style(fonts, BigClock.ID));
        assertEquals(4, digitSpans(clock.hourView));
        assertEquals(4, digitSpans(clock.hourViewDof));
        // A later time update keeps the digits drawn.
        ModuleHost.call(clock, "updateTime");
        assertEquals(4, digitSpans(clock.hourView));

        // Switching to another font removes the digit spans, and later updates do not bring them
        // back.
        ModuleHost.call(clock, "updateFont", style(fonts, "lf.geist"));
        assertEquals(0, digitSpans(clock.hourView));
        ModuleHost.call(clock, "updateTime");
        assertEquals(0, digitSpans(clock.hourView));
    }
}
