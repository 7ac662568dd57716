package dev.dravirix;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/**
 * The host's part: loads the module from the built APK as the Xposed framework does, and calls the
 * vivo plugin stand-in's members the way the plugin does, through the framework's hooked call.
 */
final class ModuleHost {
    static final File APK = new File(System.getProperty("module.apk", "target/dravirix.apk"));

    private ModuleHost() {
    }

    /** Creates the class named by assets/xposed_init, then initZygote and handleLoadPackage, and waits for its hello. */
    static void load(String packageName, ClassLoader classLoader) throws Throwable {
        String entry;
        try (ZipFile zip = new ZipFile(APK);
             InputStream in = zip.getInputStream(zip.getEntry("assets/xposed_init"))) {
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        Object module = Class.forName(entry).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = APK.getAbsolutePath();
        ((IXposedHookZygoteInit) module).initZygote(startup);
        XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
        load.packageName = packageName;
        load.classLoader = classLoader;
        ((IXposedHookLoadPackage) module).handleLoadPackage(load);
        awaitHello();
    }

    /** Waits for the module's hello threads, so that none writes the catalog after the step that set it off. */
    static void awaitHello() throws InterruptedException {
        TestSupport.join("LockFonts-hello");
    }

    /** Calls a method (static when target is a Class) as the plugin's hooked call. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return XposedBridge.callHooked(method, target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Creates an object as the plugin's hooked constructor call. */
    static Object create(Class<?> type, Object... args) throws Throwable {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                return XposedBridge.callHooked(constructor, null, args);
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

    /** Reads an instance field of a plugin object, found as the module finds it. */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        return PluginHooks.findField(target.getClass(), name).get(target);
    }

    /** Forgets the module's cached catalog and font resolutions, as a new process would. */
    static void freshProcess() throws ReflectiveOperationException {
        for (String name : new String[] {"cached", "greeted"}) {
            Field field = RemoteCatalog.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("greeted") ? false : null);
        }
        FontResolver.reset();
    }

    /** A new class loader of its own for the plugin's classes, as when the plugin loads anew. */
    static ClassLoader newPluginLoader() {
        return new ClassLoader(ModuleHost.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.vivo.systemuiplugin.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        byte[] code = in.readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }
}
