/*
 * Runs the module once from load to drawn clock and prints what the plugin gets back, with no
 * assertions. It adds one custom font to the app's store, loads the module into the plugin's class
 * loader, and hooks Typeface.Builder's constructors so each file a typeface is built from is
 * printed with its size. It then lists the classic fonts, asks for typefaces by a built-in and the
 * custom pseudo path, and applies the big clock style to an S3TimeComponent. Last, it prints each
 * clock view's text with its spans' class names and [start,end) ranges.
 */
package dev.dravirix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.vivo.systemuiplugin.keyguard.time.ClockFontManager;
import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.time.style.s3.S3TimeComponent;
import com.vivo.systemuiplugin.keyguard.util.PluginTypefaceManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The module's start in its host: loads HookEntry from the built APK into the vivo plugin
 * stand-in, as the Xposed framework does, then calls the plugin's members as the plugin does and
 * prints what comes back. The app's provider answers in the same process, with one custom font
 * added. Run with {@code mvn -q test -Dtest=ModuleExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    @Test
    public void run() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // The custom font is added before the module loads, so the catalog it fetches already
        // lists it.
        FontSpec custom = TestSupport.addCustom(new FontStore(app));
        System.out.println("App: custom font " + custom);

        // The plugin's process, whose calls to the app's provider come from the plugin's package.
        TestSupport.callAs(app, HookEntry.PLUGIN);
        ModuleHost.load(HookEntry.PLUGIN, ClockFontManager.class.getClassLoader());
        // This hook is added after load, so it prints the files opened by the calls that follow.
        XposedBridge.hookAllConstructors(Typeface.Builder.class, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                File file = new File(String.valueOf(param.args[0]));
                System.out.println("  Typeface.Builder opens " + file + " (" + file.length() + " bytes)");
            }
        });

        List<?> fonts = (List<?>) ModuleHost.call(new ClockFontManager(), "getClassicFonts");
        System.out.println("getClassicFonts: " + fonts.size() + " fonts");
        ClockFontStyle bigClock = null;
        for (Object font : fonts) {
            ClockFontStyle style = (ClockFontStyle) font;
            FontSpec spec = BuiltinFonts.byId(style.getFontId());
            // Built-in ids are named from BuiltinFonts and the custom id from the added font;
            // stock plugin fonts print with an empty name.
            String name = spec != null ? spec.name : style.getFontId().equals(custom.id) ? custom.name : "";
            System.out.println("  " + style.getFontId() + "  " + style.getFontPath() + "  " + name);
            // The big clock entry is kept for the updateFont call below.
            if (BigClock.ID.equals(style.getFontId())) bigClock = style;
        }

        // Pseudo paths are /lockfonts/ followed by a font id, one for a built-in and one for the
        // custom font.
        for (String path : new String[] {"/lockfonts/lf.geist", "/lockfonts/" + custom.id}) {
            System.out.println("getTypeface(" + path + ")");
            ModuleHost.call(PluginTypefaceManager.class, "getTypeface", path);
        }

        System.out.println("S3TimeComponent updateFont(" + bigClock.getFontId() + "), updateTime()");
        S3TimeComponent clock = (S3TimeComponent) ModuleHost.create(S3TimeComponent.class, app);
        ModuleHost.call(clock, "updateFont", bigClock);
        ModuleHost.call(clock, "updateTime");
        // Idling applies whatever the clock posted to the main looper before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView view : new TextView[] {clock.hourView, clock.minuteView}) {
            CharSequence text = view.getText();
            StringBuilder spans = new StringBuilder();
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (Object span : spanned.getSpans(0, text.length(), Object.class)) {
                    spans.append(" ").append(span.getClass().getSimpleName()).append("[")
                            .append(spanned.getSpanStart(span)).append(",")
                            .append(spanned.getSpanEnd(span)).append(")");
                }
            }
            System.out.println("  \"" + text + "\"" + spans);
        }
    }
}
