// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: clock style 1, hours and minutes in one view (and its depth-of-field copy).
package com.vivo.systemuiplugin.keyguard.time.style.s1;

import android.content.Context;
import android.widget.TextView;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.time.style.TimeComponent;

public class S1TimeComponent extends TimeComponent {
    public TextView hourView;
    public TextView hourViewDof;

    public S1TimeComponent(Context context) {
        super(context);
        hourView = new TextView(context);
        hourViewDof = new TextView(context);
    }

    public void updateFont(ClockFontStyle font) throws Throwable {
        setFont(font, hourView, hourViewDof);
    }

    public void updateTime() {
        setTime("HH:mm", hourView, hourViewDof);
    }
}
