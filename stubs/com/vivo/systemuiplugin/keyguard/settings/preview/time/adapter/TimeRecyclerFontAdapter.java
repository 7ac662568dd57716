// Stand-in for vivo's keyguard clock plugin (com.vivo.systemuiplugin), which runs only on vivo's
// phones: the adapter of the clock font picker.
package com.vivo.systemuiplugin.keyguard.settings.preview.time.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.vivo.systemuiplugin.keyguard.time.model.ClockFontStyle;

import java.util.List;

public class TimeRecyclerFontAdapter {
    private final List<ClockFontStyle> fontList;
    private final int selectedPosition;
    private int isFirstData;

    public TimeRecyclerFontAdapter(List<ClockFontStyle> fontList, int selectedPosition) {
        this.fontList = fontList;
        this.selectedPosition = selectedPosition;
    }

    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FontViewHolder(new ImageView(parent.getContext()));
    }

    public void onBindViewHolder(FontViewHolder holder, int position) {
        holder.getImageView().setContentDescription(fontList.get(position).getFontId());
        holder.itemView.setSelected(position == selectedPosition);
    }

    /** One font's preview. */
    public static class FontViewHolder extends RecyclerView.ViewHolder {
        FontViewHolder(ImageView imageView) {
            super(imageView);
        }

        public ImageView getImageView() {
            return (ImageView) itemView;
        }
    }
}
