package dev.dravirix;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Normalizes clock fonts so their digits reach a common size: units per em are rescaled, and the
 * head, hhea and OS/2 vertical metrics are rewritten so the measured clock glyphs fit the line box.
 */
final class FontNormalizer {
    /** Targets in em units. */
    static final float TARGET_DIGIT_HEIGHT = 0.72f;
    static final float MAX_DIGIT_ADVANCE = 0.80f;
    static final float ASCENT = 0.93f;
    static final float DESCENT = 0.24f;
    static final float PAD = 0.05f;
    /** Format version of normalized files, part of their cache names. */
    static final int VERSION = 3;
    /** Text size used for measuring. */
    private static final float SIZE = 1000f;

    /**
     * Values are in em. top is at least 0 (above the baseline), bottom at most 0 (below it), and
     * advance is the average width per character.
     */
    static final class Digits {
        final float top, bottom, advance;

        Digits(float top, float bottom, float advance) {
            this.top = top;
            this.bottom = bottom;
            this.advance = advance;
        }
    }

    private FontNormalizer() {
    }

    /**
     * Scale that brings the digit height to {@link #TARGET_DIGIT_HEIGHT}, capped by the advance
     * target, bounded to 0.5..2, and snapped to 1.0 when within 2% of it.
     */
    static float scaleFor(float measuredTop, float measuredBottom, float advance) {
        float height = height(measuredTop, measuredBottom);
        // The negated test also returns 1 for a NaN height.
        if (!(height > 0.01f)) return 1f;
        float scale = TARGET_DIGIT_HEIGHT / height;
        // Height 0.6 gives scale 1.2. With advance 0.7, 0.7 × 1.2 = 0.84 exceeds 0.80, so scale
        // becomes 0.8 / 0.7 ≈ 1.143.
        if (advance > 0f && advance * scale > MAX_DIGIT_ADVANCE) {
            scale = MAX_DIGIT_ADVANCE / advance;
        }
        scale = Math.max(0.5f, Math.min(2.0f, scale));
        // Scales within 2% leave units per em untouched. The vertical metrics are still rewritten.
        return Math.abs(scale - 1f) < 0.02f ? 1f : scale;
    }

    /** Digit band height; the part below the baseline counts only when it exceeds 10% of the top. */
    static float height(float top, float bottom) {
        // top 0.7, bottom -0.05 gives 0.7, because 0.05 is not over 0.07. Bottom -0.1 gives 0.8.
        return -bottom > top * 0.1f ? top - bottom : top;
    }

    /**
     * Sizing uses ASCII digits only. The wider clockBounds set decides the line box.
     */
    static Digits measure(File font) throws IOException {
        Font f = new Font.Builder(font).build();
        return measureTypeface(new Typeface.CustomFallbackBuilder(
                new FontFamily.Builder(f).build()).build(), "0123456789");
    }

    /**
     * Bounds of the clock glyphs: ASCII digits, colons, the Arabic decimal separator and the
     * Arabic-Indic and Persian digits. Fonts with a weight axis are also measured at the lightest
     * and heaviest weight, and the widest vertical extent is kept.
     */
    static Digits clockBounds(File font) throws IOException {
        String digits = "0123456789:："
                + "\u066b" // Arabic decimal separator
                + "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669" // arabic-indic digits
                + "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"; // persian digits
        Typeface base = new Typeface.Builder(font).build();
        Digits def = measureTypeface(base, digits);
        float top = def.top;
        float bottom = def.bottom;
        FontInfo info = FontInfo.read(font);
        if (info.hasWeightAxis) {
            for (float weight : new float[]{info.weightMin, info.weightMax}) {
                // Non-finite axis ends are skipped. A failed build at one end leaves the default
                // measurement in place.
                if (!Float.isFinite(weight)) continue;
                try {
                    Typeface instance = new Typeface.Builder(font)
                            .setFontVariationSettings(
                                    String.format(Locale.ROOT, "'wght' %.4f", weight))
                            .build();
                    Digits m = measureTypeface(instance, digits);
                    top = Math.max(top, m.top);
                    bottom = Math.min(bottom, m.bottom);
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Only the vertical extent is widened. The advance stays the default instance's.
        return new Digits(top, bottom, def.advance);
    }

    private static Digits measureTypeface(Typeface typeface, String string) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(SIZE);
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length(), bounds);
        // Rect y grows downward, so -bounds.top is the height above the baseline. The clamps keep
        // top at least 0 and bottom at most 0 even for glyphs that miss the baseline.
        return new Digits(
                Math.max(0, -bounds.top) / SIZE,
                Math.min(0, -bounds.bottom) / SIZE,
                paint.measureText(string) / string.length() / SIZE);
    }

    /** Writes the normalized copy to {@code dst}; returns the scale applied (1 = unchanged size). */
    static float normalize(File src, File dst) throws IOException {
        Digits digits = measure(src);
        Digits bounds = clockBounds(src);
        // Both measurements read src. Only the copy at dst is patched.
        FontResolver.copyFile(src, dst);
        try (RandomAccessFile f = new RandomAccessFile(dst, "rw")) {
            return patch(f, digits, bounds,
                    scaleFor(digits.top, digits.bottom, digits.advance));
        }
    }

    static float patch(RandomAccessFile f, Digits digits, float scale) throws IOException {
        return patch(f, digits, digits, scale);
    }

    /**
     * Scales units_per_em by 1/scale and writes ascent/descent into head, hhea and OS/2 so that
     * {@code bounds} plus padding fit the line box. Returns the scale actually applied.
     */
    static float patch(RandomAccessFile f, Digits digits, Digits bounds, float scale) throws IOException {
        f.seek(0);
        long tableBase = 0;
        // For a collection, the offset at byte 12 points to the first font's table directory, and
        // only that font is patched. Either way, numTables follows the 4-byte version just read.
        if (f.readInt() == 0x74746366 /* ttcf */) {
            f.seek(12);
            tableBase = f.readInt() & 0xFFFFFFFFL;
            f.seek(tableBase);
            f.readInt(); // version
        }
        int num = f.readUnsignedShort();
        // A table count outside 1..512 is taken as a malformed header, and the file is left
        // unscaled.
        if (num <= 0 || num > 512) return 1f;
        long head = -1, hhea = -1, os2 = -1;
        long os2Len = 0;
        for (int i = 0; i < num; i++) {
            f.seek(tableBase + 12 + 16L * i);
            int tag = f.readInt();
            f.readInt(); // checksum
            long offset = f.readInt() & 0xFFFFFFFFL;
            long length = f.readInt() & 0xFFFFFFFFL;
            // Records pointing past the end of the file are ignored.
            if (offset + length > f.length()) continue;
            if (tag == 0x68656164 /* head */ && length >= 54) head = offset;
            else if (tag == 0x68686561 /* hhea */ && length >= 36) hhea = offset;
            else if (tag == 0x4F532F32 /* OS/2 */) {
                os2 = offset;
                os2Len = length;
            }
        }
        if (head < 0) return 1f;
        f.seek(head + 18);
        int oldUpem = f.readUnsignedShort();
        if (oldUpem < 16) return 1f;
        // upem 1000 at scale 1.2 rounds to 833, clamped to 16..16384.
        int upem = Math.max(16, Math.min(16384, Math.round(oldUpem / scale)));
        // 1000 / 833 ≈ 1.2005, the scale actually applied and returned.
        float ratio = (float) oldUpem / upem; // scale after rounding upem

        f.seek(head + 18);
        f.writeShort(upem);

        // Glyphs grow by ratio, so bounds measured at the old size are multiplied by it. Top 0.8 ×
        // 1.2 + 0.05 = 1.01 beats 0.93, giving asc ≈ 841 at upem 833.
        float ascTarget = Math.max(ASCENT, bounds.top * ratio + PAD);
        float descTarget = Math.min(-DESCENT, bounds.bottom * ratio - PAD);
        int asc = Math.min(32767, Math.round(ascTarget * upem));
        int dsc = Math.max(-32768, Math.round(descTarget * upem));
        // head yMin at 38 and yMax at 42.
        f.seek(head + 38);
        f.writeShort(dsc);
        f.seek(head + 42);
        f.writeShort(asc);

        if (hhea >= 0) {
            // hhea ascender, descender and lineGap at 4, 6 and 8. The line gap is zeroed so the
            // line box equals asc to dsc.
            f.seek(hhea + 4);
            f.writeShort(asc);
            f.writeShort(dsc);
            f.writeShort(0);
        }

        if (os2 >= 0 && os2Len >= 78) {
            // OS/2 typo ascender, descender and line gap, then the win ascent and descent. Win
            // descent is positive, hence -dsc. This needs 78 bytes.
            f.seek(os2 + 68);
            f.writeShort(asc);
            f.writeShort(dsc);
            f.writeShort(0);
            f.writeShort(asc);
            f.writeShort(-dsc);
        }

        return ratio;
    }

}
