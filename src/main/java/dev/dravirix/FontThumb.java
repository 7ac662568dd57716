/*
 * Draws the sample "10" in a font as a preview drawable, scaled so its ink fills at most 60% of
 * the height and all of the width, and centred. create resolves the typeface through a static
 * cache keyed by font id and weight, picks a text colour from the drawable the ImageView already
 * shows, and falls back to white or black depending on night mode. It sets a 54 dp intrinsic size
 * and hands the big-clock font to BigClock when that gives a thumbnail.
 */
package dev.dravirix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Preview drawable: the sample "10" in a font, centred and scaled to fit its
 * bounds.
 */
final class FontThumb extends Drawable {

    /** The text drawn for every font. */
    static final String SAMPLE = "10";

    /** Share of the bounds height the sample may fill. */
    private static final float HEIGHT_SHARE = 0.6f;

    /** Share of the bounds width the sample may fill. */
    private static final float WIDTH_SHARE = 1f;

    /** Typefaces by id+weight. */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Rect text = new Rect();
    private final int size;
    final int color;

    FontThumb(Typeface face, int color, int size) {
        this.color = color;
        this.size = size;
        paint.setTypeface(face);
        paint.setColor(color);
    }

    /** A thumbnail for the font, or null when its file cannot be resolved. */
    static Drawable create(ImageView host, String fontId, int weight) {
        Typeface face = typeface(fontId, weight);
        if (face == null) return null;
        Context context = host.getContext();
        // Match the colour of the drawable the view already shows.
        int color = sampleColor(host.getDrawable(), isNight(context) ? 0xFFFFFFFF : 0xFF000000);
        // 54 dp in pixels; for example a density of 2.75 gives 148.5, rounded to 149.
        int size = Math.round(54 * context.getResources().getDisplayMetrics().density);
        if (BigClock.ID.equals(fontId)) {
            Drawable bigClock = BigClock.thumbnail(color, size);
            // A null from BigClock falls through to the plain text thumbnail.
            if (bigClock != null) return bigClock;
        }
        return new FontThumb(face, color, size);
    }

    static Typeface typeface(String fontId, int weight) {
        synchronized (FontThumb.class) {
            // The same font at another weight is a separate entry; a negative weight skips the
            // variation setting and keeps the file's default.
            String key = fontId + "@" + weight;
            Typeface face = TYPEFACES.get(key);
            if (face != null) return face;
            String path = FontResolver.realPath(fontId);
            if (path == null) return null;
            Typeface.Builder builder = new Typeface.Builder(new File(path));
            if (weight >= 0) {
                builder.setFontVariationSettings(String.format(Locale.ROOT, "'wght' %d", weight));
            }
            face = builder.build();
            if (face != null) {
                // The whole cache is dropped at once when a put would follow more than 64 entries,
                // so it never exceeds 65 typefaces.
                if (TYPEFACES.size() > 64) TYPEFACES.clear();
                TYPEFACES.put(key, face);
            }
            return face;
        }
    }

    private static boolean isNight(Context context) {
        int mode = context.getResources().getConfiguration().uiMode;
        return (mode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The most opaque colour of an existing drawable, made fully opaque, or
     * {@code fallback} when there is nothing opaque enough to read.
     */
    static int sampleColor(Drawable drawable, int fallback) {
        // Another FontThumb passes on its colour directly, without rendering.
        if (drawable instanceof FontThumb) return ((FontThumb) drawable).color;
        if (drawable == null) return fallback;
        try {
            Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Rect saved = new Rect(drawable.getBounds());
            // Renders into a 32×32 bitmap and then restores the drawable's original bounds.
            drawable.setBounds(0, 0, 32, 32);
            drawable.draw(new Canvas(bitmap));
            drawable.setBounds(saved);
            int[] pixels = new int[32 * 32];
            bitmap.getPixels(pixels, 0, 32, 0, 0, 32, 32);
            bitmap.recycle();
            int best = 0;
            int bestAlpha = 0;
            for (int pixel : pixels) {
                int a = Color.alpha(pixel);
                if (a > bestAlpha) {
                    best = pixel;
                    bestAlpha = a;
                }
            }
            // The highest-alpha pixel wins, and ties keep the first one. For example 0x80FF0000
            // (alpha 128) gives 0xFFFF0000, while a best alpha of 127 gives the fallback.
            return bestAlpha < 128 ? fallback : 0xFF000000 | best;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        // Measures at size 100 first, then scales. Bounds of 100×100 with ink 50 tall and 80 wide
        // give min(0.6×100/50, 100/80) = 1.2, so the final size is 120.
        paint.setTextSize(100);
        paint.getTextBounds(SAMPLE, 0, SAMPLE.length(), text);
        // Nothing to draw when the sample has no ink.
        if (text.isEmpty()) return;
        float scale = Math.min(HEIGHT_SHARE * bounds.height() / text.height(),
                WIDTH_SHARE * bounds.width() / text.width());
        paint.setTextSize(100 * scale);
        paint.getTextBounds(SAMPLE, 0, SAMPLE.length(), text);
        // Centres on the measured ink bounds rather than the baseline, so digits with no
        // descenders sit visually centred.
        float x = bounds.exactCenterX() - text.exactCenterX();
        float y = bounds.exactCenterY() - text.exactCenterY();
        canvas.drawText(SAMPLE, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
