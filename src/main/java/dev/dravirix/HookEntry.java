/*
 * Entry point for the Xposed framework. It records the module APK path when the zygote starts and
 * acts only when one of three target packages loads. The first such load in a process installs the
 * process-wide hooks through PluginHooks, and every matching load passes its class loader to
 * PluginHooks.tryLoader.
 */
package dev.dravirix;

import android.content.Context;
import android.util.Log;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HookEntry implements IXposedHookLoadPackage, IXposedHookZygoteInit {

    static final String TAG = "LockFonts";

    private static final List<String> SCOPE =
            Arrays.asList("com.bbk.theme", "com.android.systemui", "com.vivo.systemuiplugin");

    static final String THEMES = "com.bbk.theme";
    static final String SYSTEMUI = "com.android.systemui";
    static final String PLUGIN = "com.vivo.systemuiplugin";

    /** Module APK path, captured at zygote start. */
    static volatile String modulePath;

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    @Override
    public void initZygote(StartupParam param) {
        modulePath = param.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        if (!SCOPE.contains(lp.packageName)) return;
        // Process-wide hooks are installed once.
        if (STARTED.compareAndSet(false, true)) {
            PluginHooks.installFramework();
            PluginHooks.watchClassLoading();
        }
        PluginHooks.tryLoader(lp.classLoader);
    }

    /** The current application, or null when it cannot be reached. */
    static Context appContext() {
        try {
            // Reflective call to ActivityThread.currentApplication; a null application or any
            // thrown error gives null.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            return null;
        }
    }

    static void log(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
