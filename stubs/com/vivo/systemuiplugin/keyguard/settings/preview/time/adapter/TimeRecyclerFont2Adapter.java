// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the second clock font picker, bound as the first.
package com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;

import java.util.List;

public class TimeRecyclerFont2Adapter extends TimeRecyclerFontAdapter {
    public TimeRecyclerFont2Adapter(List<ClockFontStyle> fontList, int selectedPosition) {
        super(fontList, selectedPosition);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }
}
