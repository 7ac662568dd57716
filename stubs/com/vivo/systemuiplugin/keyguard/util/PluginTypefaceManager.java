// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: builds clock typefaces from font paths. Its call of the framework's Typeface.Builder goes
// through the Xposed stand-in, as the real runtime routes a hooked call.
package com.vivo.systemuiplugin.keyguard.util;

import android.graphics.Typeface;

import de.robv.android.xposed.XposedBridge;

public final class PluginTypefaceManager {
    private PluginTypefaceManager() {
    }

    public static Typeface getTypeface(String path) throws Throwable {
        Typeface.Builder builder = (Typeface.Builder) XposedBridge.callHooked(
                Typeface.Builder.class.getConstructor(String.class), null, path);
        return builder.build();
    }
}
