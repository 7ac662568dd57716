/*
 * Xposed hooks that add module fonts, identified by pseudo paths, to the keyguard clock plugin's
 * font picker and make the plugin render them. installFramework sends pseudo paths given to
 * Typeface.Builder and Typeface.createFromFile to real files through FontResolver.
 * watchClassLoading sees each loaded class under the plugin prefix and passes its loader to
 * tryLoader. For a loader that holds the font manager, tryLoader hooks the font list, allow-list,
 * weight cache, preview adapters and AOD entity. Typefaces built from module fonts go into a weak
 * set that the weight-cache hooks consult, and every hook catches and logs its own failures
 * through HookEntry.log.
 */
package dev.dravirix;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hooks for the vivo keyguard clock plugin, which extend its font catalog.
 *
 * The plugin's classes are discovered as its class loader appears, then hooked
 * independently of each other.
 */
final class PluginHooks {

    /**
     * Fully qualified names that tryLoader resolves in the plugin loader; a name that can't be
     * found only skips the hook that needs it.
     */
    static final String CLOCK_FONT_MANAGER = "com.vivo.systemuiplugin.keyguard.time.ClockFontManager";
    static final String CLOCK_FONT_STYLE = "com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle";
    static final String TIME_COMPONENT = "com.vivo.systemuiplugin.keyguard.time.style.TimeComponent";
    static final String TYPEFACE_MANAGER = "com.vivo.systemuiplugin.keyguard.util.PluginTypefaceManager";
    static final String TYPEFACE_CACHE = "com.vivo.systemuiplugin.keyguard.util.TypefaceCacheUtils";
    static final String AOD_ENTITY = "com.vivo.systemuiplugin.keyguard.time.model.TimeColorToAodEntity";
    /**
     * Both adapter names are tried, and each one found gets the same onBindViewHolder hook.
     */
    static final String[] FONT_ADAPTERS = {
            "com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter.TimeRecyclerFont2Adapter",
            "com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter.TimeRecyclerFontAdapter",
    };

    /**
     * A class loaded under this prefix makes its defining loader a candidate for tryLoader.
     */
    private static final String PLUGIN_CLASS_PREFIX = "com.vivo.systemuiplugin.";
    private static final String KEYGUARD_PREFIX = "com.vivo.systemuiplugin.keyguard.";

    /**
     * FRAMEWORK and WATCHING let only the first call of installFramework or watchClassLoading
     * install hooks, even when threads race, because compareAndSet succeeds once.
     */
    private static final AtomicBoolean FRAMEWORK = new AtomicBoolean();
    private static final AtomicBoolean WATCHING = new AtomicBoolean();
    /**
     * Loaders already probed; weak keys let a discarded loader be collected, and access goes
     * through synchronized (SEEN) because loadClass hooks fire on any thread and the
     * WeakHashMap-backed set has no locking of its own.
     */
    private static final Set<ClassLoader> SEEN =
            Collections.newSetFromMap(new WeakHashMap<ClassLoader, Boolean>());
    /**
     * Weak, synchronized set of typefaces built from module fonts; entries vanish once the plugin
     * drops the Typeface, and lookups use Typeface equality.
     */
    private static final Set<Typeface> MODULE_TYPEFACES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Typeface, Boolean>()));

    private PluginHooks() { }

    /**
     * Redirects pseudo font paths handed to Typeface.Builder constructors and
     * Typeface.createFromFile to the resolved font files.
     */
    static void installFramework() {
        if (!FRAMEWORK.compareAndSet(false, true)) {
            return;
        }
        // One hook object serves both the Builder constructors and createFromFile, since each
        // takes the path or File as its first argument.
        final XC_MethodHook redirect = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                try {
                    // A call with no arguments has nothing to redirect and runs unchanged.
                    if (param.args == null || param.args.length == 0) {
                        return;
                    }
                    // Only the first argument is rewritten; for Builder(AssetManager, String) the
                    // first argument is an AssetManager, so redirectArg returns it as it is.
                    param.args[0] = redirectArg(param.args[0]);
                } catch (Throwable t) {
                    // If resolving throws, args[0] keeps its original value and the framework call
                    // proceeds as if unhooked.
                    HookEntry.log("redirect", t);
                }
            }
        };
        try {
            XposedBridge.hookAllConstructors(Typeface.Builder.class, redirect);
        } catch (Throwable t) {
            HookEntry.log("Typeface.Builder", t);
        }
        try {
            XposedBridge.hookAllMethods(Typeface.class, "createFromFile", redirect);
        } catch (Throwable t) {
            HookEntry.log("Typeface.createFromFile", t);
        }
    }

    /**
     * Strings and Files holding a pseudo path are resolved through FontResolver, with a File
     * rebuilt from the resolved string; any other value, null included, is returned untouched.
     */
    static Object redirectArg(Object arg) {
        if (arg instanceof String && FontSpec.isPseudoPath(arg)) {
            return FontResolver.resolve((String) arg);
        }
        if (arg instanceof File && FontSpec.isPseudoPath(((File) arg).getPath())) {
            return new File(FontResolver.resolve(((File) arg).getPath()));
        }
        return arg;
    }

    /**
     * Watches plugin class loading so the plugin's classes can be hooked as soon
     * as its loader appears.
     */
    static void watchClassLoading() {
        if (!WATCHING.compareAndSet(false, true)) {
            return;
        }
        try {
            // Runs after every loadClass in the process; a call that threw leaves no Class result,
            // so it is ignored.
            XposedBridge.hookAllMethods(ClassLoader.class, "loadClass", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object result = param.getResult();
                    if (result instanceof Class
                            && ((Class<?>) result).getName().startsWith(PLUGIN_CLASS_PREFIX)) {
                        // The class's own defining loader is passed, not the loader loadClass was
                        // called on, so a class reached by parent delegation still points at the
                        // loader that owns it.
                        tryLoader(((Class<?>) result).getClassLoader());
                    }
                }
            });
        } catch (Throwable t) {
            HookEntry.log("class loading watcher", t);
        }
    }

    static void tryLoader(ClassLoader cl) {
        if (cl == null) {
            return;
        }
        // add returns false for a loader already seen, so each loader is probed at most once while
        // it stays reachable, whether or not it proves to be the plugin loader.
        synchronized (SEEN) {
            if (!SEEN.add(cl)) {
                return;
            }
        }
        // The font manager class is what marks the plugin loader; other loaders stay in SEEN and
        // are never probed again.
        Class<?> manager = find(cl, CLOCK_FONT_MANAGER);
        if (manager == null) {
            return;                       // not the plugin loader
        }
        hookFontList(manager, cl);
        // find may return null, and each hook method returns early on null, so a plugin that lacks
        // some classes still gets the hooks that match; hookTypefaceCache needs both of its
        // classes.
        hookAllowList(find(cl, TIME_COMPONENT));
        hookTypefaceCache(find(cl, TYPEFACE_MANAGER), find(cl, TYPEFACE_CACHE));
        for (final String adapter : FONT_ADAPTERS) {
            hookAdapter(find(cl, adapter));
        }
        hookAod(find(cl, AOD_ENTITY));
        // These two calls run once per plugin loader, after the class hooks are in place.
        BigClock.install(cl);
        RemoteCatalog.helloAsync();
    }

    /**
     * initialize is false so the lookup doesn't run the class's static initializers; any failure,
     * linkage errors included, becomes null.
     */
    private static Class<?> find(ClassLoader cl, String name) {
        try {
            return Class.forName(name, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- font list extension ------------------------------------------------

    private static void hookFontList(Class<?> manager, final ClassLoader cl) {
        // Catalog entries are built as instances of this class, so without it the font list is
        // left alone.
        final Class<?> style = find(cl, CLOCK_FONT_STYLE);
        if (style == null) {
            return;
        }
        try {
            XposedBridge.hookAllMethods(manager, "getClassicFonts", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        Object result = param.getResult();
                        // A null or non-list result stays as the plugin returned it.
                        if (!(result instanceof List)) {
                            return;
                        }
                        // The catalog is fetched on each call, so the list always reflects
                        // RemoteCatalog's current contents.
                        List<FontSpec> fonts = RemoteCatalog.get(HookEntry.appContext());
                        param.setResult(extendFontList((List) result, style, fonts));
                    } catch (Throwable t) {
                        HookEntry.log("getClassicFonts", t);
                    }
                }
            });
        } catch (Throwable t) {
            HookEntry.log("hook getClassicFonts", t);
        }
    }

    /** vivo's list without earlier module entries, with the catalog entries appended. */
    @SuppressWarnings("unchecked")
    static List<Object> extendFontList(List<?> vivo, Class<?> styleClass, List<FontSpec> fonts)
            throws ReflectiveOperationException {
        // Stock entries come first in their order, then one new style per catalog font; entries
        // whose fontId is ours are dropped first, so a list that already holds module entries
        // isn't doubled. Example: 5 entries, 2 of them ours, plus 3 catalog fonts give 3 + 3 = 6.
        // The input list is never modified.
        List<Object> out = new ArrayList<>(vivo.size() + fonts.size());
        for (Object o : vivo) {
            if (!FontSpec.isOurId(readString(o, "fontId"))) {
                out.add(o);
            }
        }
        for (FontSpec s : fonts) {
            out.add(newStyle(styleClass, s));
        }
        return out;
    }

    static Object newStyle(Class<?> c, FontSpec s) throws ReflectiveOperationException {
        // The plugin stores weight support as an int, so the flag becomes 1 or 0.
        int support = s.supportsWeight() ? 1 : 0;
        try {
            // The arguments are positional: id, pseudo path, support flag, minimum, maximum and
            // default weight, then 0 and false for the last two.
            Constructor<?> ctor = c.getDeclaredConstructor(
                    String.class, String.class, int.class, int.class, int.class,
                    int.class, int.class, boolean.class);
            ctor.setAccessible(true);
            return ctor.newInstance(s.id, s.pseudoPath(), support,
                    s.weightMin, s.weightMax, s.weightDefault, 0, false);
        } catch (NoSuchMethodException e) {
            // Fall back to the no-arg constructor and set the fields directly.
            Constructor<?> ctor = c.getDeclaredConstructor();
            // Fields that setField can't find are skipped silently, and the two trailing
            // constructor values keep the defaults the no-arg constructor leaves.
            ctor.setAccessible(true);
            Object o = ctor.newInstance();
            setField(o, "fontId", s.id);
            setField(o, "fontPath", s.pseudoPath());
            setField(o, "supportWeight", support);
            setField(o, "weightMin", s.weightMin);
            setField(o, "weightMax", s.weightMax);
            setField(o, "weightDefault", s.weightDefault);
            return o;
        }
    }

    // ---- applied font allow-list -------------------------------------------

    /**
     * TimeComponent keeps a list of allowed font paths. A pseudo fontPath is by
     * definition ours, so the list is wrapped to report membership for them.
     */
    private static void hookAllowList(final Class<?> component) {
        if (component == null) {
            return;
        }
        // Wrap the backing field after construction, and the getter's result too.
        final Field field = findField(component, "normalFontPathList");
        // A missing or static field gives null here, so only the getter is wrapped.
        if (field != null) {
            try {
                XposedBridge.hookAllConstructors(component, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            // The AllowList check stops double wrapping when one constructor
                            // delegates to another and this after-hook fires for both.
                            Object v = field.get(param.thisObject);
                            if (v instanceof List && !(v instanceof AllowList)) {
                                // The wrapper copies the list, so later changes made through the
                                // old reference don't appear in it.
                                field.set(param.thisObject, new AllowList((List) v));
                            }
                        } catch (Throwable t) {
                            HookEntry.log("normalFontPathList", t);
                        }
                    }
                });
            } catch (Throwable t) {
                HookEntry.log("hook TimeComponent", t);
            }
        }
        try {
            // The getter hook also covers lists assigned after construction.
            XposedBridge.hookAllMethods(component, "getNormalFontPathList", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object result = param.getResult();
                    if (result instanceof List && !(result instanceof AllowList)) {
                        // Each call on an unwrapped result returns a fresh copy.
                        param.setResult(new AllowList((List) result));
                    }
                }
            });
        } catch (Throwable t) {
            HookEntry.log("hook getNormalFontPathList", t);
        }
    }

    /**
     * Typefaces from module fonts bypass the plugin's weight-keyed Typeface cache:
     * weight variants are created directly and preloading is skipped for them.
     */
    private static void hookTypefaceCache(Class<?> manager, final Class<?> cache) {
        // The bypass needs both the manager and the cache class; with either missing no weight
        // hooks are installed.
        if (manager == null || cache == null) {
            return;
        }
        final Method create;
        try {
            // The weight helper is resolved once up front; if it is missing, the error is logged
            // and no cache hooks are installed, since the bypass can't build variants.
            create = cache.getDeclaredMethod("createTypefaceForWght", Typeface.class, int.class);
            create.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            HookEntry.log("weight cache method", e);
            return;
        }
        try {
            XposedBridge.hookAllMethods(manager, "getTypeface", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        if (param.args == null || param.args.length == 0
                                || !FontSpec.isPseudoPath(param.args[0])) {
                            return;
                        }
                        Object result = param.getResult();
                        String id = FontSpec.idFromPath(param.args[0]);
                        // Only real loads are tracked: a null result, Typeface.DEFAULT or an id
                        // FontResolver can't map to a file is left out of the module set.
                        if (result instanceof Typeface && result != Typeface.DEFAULT
                                && FontResolver.realPath(id) != null) {
                            rememberTypeface((Typeface) result);
                        }
                    } catch (Throwable t) {
                        HookEntry.log("remember typeface", t);
                    }
                }
            });
            XposedBridge.hookAllMethods(cache, "getTypefaceForWght", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Expected arguments are an Integer weight, the base Typeface and, at
                        // index 3, a flag; calls of any other shape, or for non-module typefaces,
                        // reach the cached path as usual.
                        if (param.args == null || param.args.length < 4
                                || !(param.args[0] instanceof Integer)
                                || !isModuleTypeface(param.args[1])) {
                            return;
                        }
                        int weight = (Integer) param.args[0];
                        Object result = moduleWeightTypeface(create, param.thisObject,
                                (Typeface) param.args[1], weight);
                        // A null from the helper lets the original method run, so the cache still
                        // answers.
                        if (result != null) {
                            if (Boolean.TRUE.equals(param.args[3])) {
                                try {
                                    Field current = cache.getDeclaredField("mCurrentWght");
                                    current.setAccessible(true);
                                    // setInt on null works only for a static field; an instance
                                    // field throws, and that is caught below.
                                    current.setInt(null, weight);
                                } catch (ReflectiveOperationException | RuntimeException ignored) {
                                    // the current-weight field is optional
                                }
                            }
                            // Setting the result skips the original method, so module variants
                            // never enter or read the plugin's weight cache.
                            param.setResult(result);
                        }
                    } catch (Throwable t) {
                        HookEntry.log("weight cache bypass", t);
                    }
                }
            });
            XposedBridge.hookAllMethods(cache, "loadTypefaceForWgth", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        // Skip preloading weights for module typefaces.
                        if (param.args != null && param.args.length > 2
                                && isModuleTypeface(param.args[2])) {
                            param.setResult(null);
                        }
                    } catch (Throwable t) {
                        HookEntry.log("weight cache preload", t);
                    }
                }
            });
        } catch (Throwable t) {
            HookEntry.log("hook weight cache", t);
        }
    }

    /** Tracks typefaces created from module fonts. */
    static void rememberTypeface(Typeface typeface) {
        // Null is ignored, so the set never holds null.
        if (typeface != null) {
            MODULE_TYPEFACES.add(typeface);
        }
    }

    /**
     * Takes Object so hook arguments can be passed without a cast; anything but a tracked Typeface
     * is false.
     */
    static boolean isModuleTypeface(Object typeface) {
        return typeface instanceof Typeface && MODULE_TYPEFACES.contains(typeface);
    }

    /** Creates a weight variant through the cache's own helper and tracks it. */
    static Typeface moduleWeightTypeface(Method create, Object cache, Typeface base, int weight)
            throws ReflectiveOperationException {
        // The helper is called on the cache object, and its result is remembered so weight
        // requests built on the variant also bypass the cache.
        Object result = create.invoke(cache, base, weight);
        if (!(result instanceof Typeface)) {
            return null;
        }
        Typeface typeface = (Typeface) result;
        rememberTypeface(typeface);
        return typeface;
    }

    // ---- font preview -------------------------------------------------------

    private static void hookAdapter(Class<?> adapter) {
        if (adapter == null) {
            return;
        }
        // Positions are resolved against this field, so an adapter without it isn't hooked.
        final Field list = findField(adapter, "fontList");
        if (list == null) {
            return;
        }
        try {
            XposedBridge.hookAllMethods(adapter, "onBindViewHolder", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        // The position is the second argument; the holder is the first.
                        if (param.args.length < 2 || !(param.args[1] instanceof Integer)) {
                            return;
                        }
                        Object fonts = list.get(param.thisObject);
                        int pos = (Integer) param.args[1];
                        // A missing list or out-of-range position leaves the bound item as the
                        // plugin drew it.
                        if (!(fonts instanceof List) || pos < 0 || pos >= ((List) fonts).size()) {
                            return;
                        }
                        Object item = ((List) fonts).get(pos);
                        String id = readString(item, "fontId");

                        // The overlay is updated for every bound item, stock or module; posting
                        // waits until the item view is attached, since during binding it may have
                        // no parent yet.
                        final View itemView = itemViewOf(param.args[0]);
                        if (itemView != null) {
                            final Object adapterObject = param.thisObject;
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ViewParent parent = itemView.getParent();
                                        if (parent instanceof ViewGroup
                                                && isRecyclerView((ViewGroup) parent)) {
                                            // The selected name is read when the runnable runs, so
                                            // it reflects the selection at that moment rather than
                                            // at bind time.
                                            FontNameOverlay.show((ViewGroup) parent,
                                                    selectedFontName(adapterObject));
                                        }
                                    } catch (Throwable t) {
                                        HookEntry.log("font name", t);
                                    }
                                }
                            });
                        }
                        // Only module fonts get a custom thumbnail; stock fonts keep the plugin's
                        // image.
                        if (!FontSpec.isOurId(id)) {
                            return;
                        }

                        ImageView imageView = imageViewOf(param.args[0]);
                        if (imageView == null) {
                            return;
                        }
                        Integer weight = readInt(item, "weightDefault");
                        Integer support = readInt(item, "supportWeight");
                        // A weight is passed only when support is nonzero and weightDefault is
                        // readable, otherwise -1: supportWeight 1 with weightDefault 400 gives
                        // 400, supportWeight 0 gives -1.
                        Drawable thumb = FontThumb.create(imageView, id,
                                support != null && support != 0 && weight != null ? weight : -1);
                        // A null thumbnail leaves the image the plugin set.
                        if (thumb != null) {
                            imageView.setImageDrawable(thumb);
                        }
                    } catch (Throwable t) {
                        HookEntry.log("font preview", t);
                    }
                }
            });
        } catch (Throwable t) {
            HookEntry.log("hook " + adapter.getName(), t);
        }
    }

    static String selectedFontName(Object adapter) {
        Object data = readField(adapter, "fontList");
        if (!(data instanceof List)) {
            return null;
        }
        List<?> fonts = (List<?>) data;
        Object selected = null;
        // Prefer the item flagged isSelected unless isFirstData is 0, then selectedPosition.
        Integer firstData = readInt(adapter, "isFirstData");
        if (firstData == null || firstData != 0) {
            for (Object item : fonts) {
                // readInt may return null, and Boolean true counts because readInt maps it to 1.
                if (Integer.valueOf(1).equals(readInt(item, "isSelected"))) {
                    selected = item;
                    break;
                }
            }
        }
        if (selected == null) {
            // The saved position is used only when no flagged item was chosen and it lies inside
            // the list.
            Integer pos = readInt(adapter, "selectedPosition");
            if (pos != null && pos >= 0 && pos < fonts.size()) {
                selected = fonts.get(pos);
            }
        }
        if (selected == null) {
            return null;
        }

        String id = readString(selected, "fontId");
        if (FontSpec.isOurId(id)) {
            // Module ids are named from the catalog first, then from BuiltinFonts through the
            // legacy id mapping; if neither knows the id, the result is null.
            for (FontSpec font : RemoteCatalog.get(HookEntry.appContext())) {
                if (font.id.equals(id)) {
                    return font.name;
                }
            }
            FontSpec builtin = BuiltinFonts.byId(FontResolver.legacyBuiltinId(id));
            return builtin != null ? builtin.name : null;
        }

        // vivo fonts are named after their file name.
        String path = readString(selected, "fontPath");
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The name is the last path segment minus its extension: "/a/b/Foo.ttf" gives "Foo". A
        // path with no slash is taken whole, and dot > 0 keeps a name like ".ttf" unchanged.
        String filename = path.substring(path.lastIndexOf('/') + 1);
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    private static boolean isRecyclerView(View view) {
        // Matching the name suffix along the superclass chain accepts any RecyclerView class, or
        // subclass of one, whatever loader it came from.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().endsWith(".RecyclerView")) {
                return true;
            }
        }
        return false;
    }

    private static View itemViewOf(Object holder) {
        Object value = readField(holder, "itemView");
        return value instanceof View ? (View) value : null;
    }

    private static ImageView imageViewOf(Object holder) {
        if (holder == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included; when it fails or
            // returns something else, the imageView field is tried.
            Method method = holder.getClass().getMethod("getImageView");
            Object v = method.invoke(holder);
            if (v instanceof ImageView) {
                return (ImageView) v;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall back to the imageView field
        }
        Field f = findField(holder.getClass(), "imageView");
        try {
            Object v = f != null ? f.get(holder) : null;
            return v instanceof ImageView ? (ImageView) v : null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    // ---- AOD ----------------------------------------------------------------

    /**
     * Maps any pseudo font path to the stock vivoSansClockVF, both when the AOD
     * entity is built and when setFont is handed a path.
     */
    private static void hookAod(Class<?> entity) {
        if (entity == null) {
            return;
        }
        XC_MethodHook fix = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Every argument is checked, since the entity's constructor and setFont signatures
                // aren't fixed here; each pseudo path becomes FontSpec.FALLBACK_PATH.
                Object[] args = param.args;
                if (args == null) {
                    return;
                }
                for (int i = 0; i < args.length; i++) {
                    if (FontSpec.isPseudoPath(args[i])) {
                        args[i] = FontSpec.FALLBACK_PATH;
                    }
                }
            }
        };
        try {
            // Both hooks share one try, so if constructor hooking throws, setFont is not hooked
            // either.
            XposedBridge.hookAllConstructors(entity, fix);
            XposedBridge.hookAllMethods(entity, "setFont", fix);
        } catch (Throwable t) {
            HookEntry.log("hook AOD", t);
        }
    }

    /** An allow-list that admits our pseudo font-paths. */
    static final class AllowList extends ArrayList<Object> {
        AllowList(Collection<?> original) {
            super(original);
        }

        @Override
        public boolean contains(Object o) {
            // Any pseudo path counts as a member, even one never added.
            return super.contains(o) || FontSpec.isPseudoPath(o);
        }

        @Override
        public int indexOf(Object o) {
            int i = super.indexOf(o);
            // A pseudo path not in the list reports index 0, so callers that test for a
            // non-negative index treat it as found; real entries keep their true index.
            return i < 0 && FontSpec.isPseudoPath(o) ? 0 : i;
        }
    }

    // ---- reflection helpers -------------------------------------------------

    static Field findField(Class<?> c, String name) {
        // The walk stops before Object, and the nearest class declaring the name wins.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                if (Modifier.isStatic(f.getModifiers())) {
                    // Finding a static field ends the search with null; superclasses further up
                    // are not checked.
                    return null;                 // a static of the same name is not the instance field
                }
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // continue up the hierarchy
            }
        }
        return null;
    }

    /**
     * A null object, a missing field or a denied access all give null.
     */
    private static Object readField(Object o, String name) {
        if (o == null) {
            return null;
        }
        Field f = findField(o.getClass(), name);
        try {
            return f != null ? f.get(o) : null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static String readString(Object o, String name) {
        Object v = readField(o, name);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Plugin flags may be ints or booleans, so true becomes 1 and false 0; any other type gives
     * null.
     */
    private static Integer readInt(Object o, String name) {
        Object v = readField(o, name);
        if (v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return null;
    }

    /**
     * A missing field is skipped silently; a value of the wrong type makes Field.set throw
     * IllegalArgumentException, which reaches the caller.
     */
    private static void setField(Object o, String name, Object value) throws IllegalAccessException {
        Field f = findField(o.getClass(), name);
        if (f != null) {
            f.set(o, value);
        }
    }
}
