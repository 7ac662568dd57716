// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: clock style 2, laid out as style 1.
package com.vivo.systemuiplugin.keyguard.time.style.s2;

import android.content.Context;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.time.style.s1.S1TimeComponent;

public class S2TimeComponent extends S1TimeComponent {
    public S2TimeComponent(Context context) {
        super(context);
    }

    @Override
    public void updateFont(ClockFontStyle font) throws Throwable {
        super.updateFont(font);
    }

    @Override
    public void updateTime() {
        super.updateTime();
    }
}
