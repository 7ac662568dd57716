// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the clock colour and font handed on to the always-on display.
package com.vivo.systemuiplugin.keyguard.time.model;

public class TimeColorToAodEntity {
    private final int color;
    private String fontPath;

    public TimeColorToAodEntity(int color, String fontPath) {
        this.color = color;
        this.fontPath = fontPath;
    }

    public void setFont(String fontPath) {
        this.fontPath = fontPath;
    }

    public String getFontPath() {
        return fontPath;
    }
}
