// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the base of the lock screen clock styles. Its calls of hooked members go through the
// Xposed stand-in, as the real runtime routes a hooked call.
package com.vivo.systemuiplugin.keyguard.time.style;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.vivo.systemuiplugin.keyguard.time.ClockFontManager;
import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.util.PluginTypefaceManager;

import de.robv.android.xposed.XposedBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeComponent {
    private static final String DEFAULT_FONT = "/system/fonts/vivoSansClockVF.ttf";

    protected final Context context;
    /** Paths of the fonts a clock may show; any other path shows the default font. */
    private List<String> normalFontPathList = new ArrayList<>();

    public TimeComponent(Context context) {
        this.context = context;
        for (ClockFontStyle font : ClockFontManager.stockFonts()) normalFontPathList.add(font.getFontPath());
    }

    public List<String> getNormalFontPathList() {
        return normalFontPathList;
    }

    /** Shows the font in the views, when its path is allowed. */
    protected void setFont(ClockFontStyle font, TextView... views) throws Throwable {
        List<?> allowed = (List<?>) XposedBridge.callHooked(
                TimeComponent.class.getMethod("getNormalFontPathList"), this);
        String path = allowed.contains(font.getFontPath()) ? font.getFontPath() : DEFAULT_FONT;
        Typeface typeface = (Typeface) XposedBridge.callHooked(
                PluginTypefaceManager.class.getMethod("getTypeface", String.class), null, path);
        for (TextView view : views) view.setTypeface(typeface);
    }

    /** Shows the current time in the views, formatted by pattern. */
    protected void setTime(String pattern, TextView... views) {
        String text = new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
        for (TextView view : views) view.setText(text);
    }
}
