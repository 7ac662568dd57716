// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: clock style 3, hours and minutes in separate views (and their depth-of-field copies).
package com.vivo.systemuiplugin.keyguard.time.style.s3;

import android.content.Context;
import android.widget.TextView;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;
import com.vivo.systemuiplugin.keyguard.time.style.TimeComponent;

public class S3TimeComponent extends TimeComponent {
    public TextView hourView;
    public TextView hourViewDof;
    public TextView minuteView;
    public TextView minuteViewDof;

    public S3TimeComponent(Context context) {
        super(context);
        hourView = new TextView(context);
        hourViewDof = new TextView(context);
        minuteView = new TextView(context);
        minuteViewDof = new TextView(context);
    }

    public void updateFont(ClockFontStyle font) throws Throwable {
        setFont(font, hourView, hourViewDof, minuteView, minuteViewDof);
    }

    public void updateTime() {
        setTime("HH", hourView, hourViewDof);
        setTime("mm", minuteView, minuteViewDof);
    }
}
