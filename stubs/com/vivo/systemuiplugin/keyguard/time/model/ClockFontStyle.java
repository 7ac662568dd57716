// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: one entry of the clock font list, with only the members the module touches.
package com.vivo.systemuiplugin.keyguard.time.model;

public class ClockFontStyle {
    private String fontId;
    private String fontPath;
    private int supportWeight;
    private int weightMin;
    private int weightMax;
    private int weightDefault;
    private int fontType;
    private boolean isSelected;

    public ClockFontStyle() {
    }

    public ClockFontStyle(String fontId, String fontPath, int supportWeight, int weightMin,
            int weightMax, int weightDefault, int fontType, boolean isSelected) {
        this.fontId = fontId;
        this.fontPath = fontPath;
        this.supportWeight = supportWeight;
        this.weightMin = weightMin;
        this.weightMax = weightMax;
        this.weightDefault = weightDefault;
        this.fontType = fontType;
        this.isSelected = isSelected;
    }

    public String getFontId() {
        return fontId;
    }

    public String getFontPath() {
        return fontPath;
    }
}
