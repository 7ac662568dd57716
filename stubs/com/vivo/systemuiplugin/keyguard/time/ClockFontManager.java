// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the manager of the clock font list.
package com.vivo.systemuiplugin.keyguard.time;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;

import java.util.ArrayList;
import java.util.List;

public class ClockFontManager {

    /** The stock clock fonts of the system image. */
    public static List<ClockFontStyle> stockFonts() {
        List<ClockFontStyle> fonts = new ArrayList<>();
        fonts.add(new ClockFontStyle("vivo_sans_clock", "/system/fonts/vivoSansClockVF.ttf", 1, 100, 900, 500, 0, false));
        fonts.add(new ClockFontStyle("vivo_type", "/system/fonts/vivoTypeClock.ttf", 0, 0, 0, 0, 0, false));
        fonts.add(new ClockFontStyle("vivo_digital", "/system/fonts/vivoDigitalClock.ttf", 0, 0, 0, 0, 0, false));
        return fonts;
    }

    /** The classic clock fonts offered in the picker. */
    public List<ClockFontStyle> getClassicFonts() {
        return stockFonts();
    }
}
