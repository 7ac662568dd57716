package dev.dravirix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.NoCopySpan;
import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Big Clock font: draws the digits of the lock screen time components
 * with bitmaps loaded from the module's assets instead of the font.
 *
 * <p>After {@code updateFont} a component is marked when its font id is
 * {@link #ID}, and after every {@code updateFont} and {@code updateTime}
 * the digits of its hour and minute views are replaced by bitmap spans.
 */
final class BigClock {

    /**
     * Must equal the id BuiltinFonts builds for the big clock entry ("lf." plus its key), since
     * updateFont compares the font's id against this.
     */
    static final String ID = "lf.samsung_big_clock";

    private static final String ROOT = "com.vivo.systemuiplugin.keyguard.time.style.";

    // Component class (relative to ROOT), then its TextView field names.
    private static final String[][] COMPONENTS = {
            {"s1.S1TimeComponent", "hourView", "hourViewDof"},
            {"s2.S2TimeComponent", "hourView", "hourViewDof"},
            {"s3.S3TimeComponent", "hourView", "hourViewDof",
                    "minuteView", "minuteViewDof"},
    };

    /**
     * Null until load() succeeds once. After that it holds ten non-null bitmaps indexed by digit
     * value. It is written only under the class lock and read without it.
     */
    private static volatile Bitmap[] bitmaps;

    /** Components currently showing the Big Clock digits. */
    private static final Map<Object, Boolean> SELECTED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BigClock() {
    }

    /**
     * Each listed component is hooked on its own. A class that fails to load or hook is logged and
     * skipped, and the rest are still hooked.
     */
    static void install(ClassLoader cl) {
        for (String[] spec : COMPONENTS) {
            try {
                // Passing false looks the class up without running its static initializer.
                Class<?> component = Class.forName(ROOT + spec[0], false, cl);
                XposedBridge.hookAllMethods(component, "updateFont",
                        new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        // If the original method threw, the views are left as it left them.
                        if (p.hasThrowable()) {
                            return;
                        }
                        try {
                            // The first argument is taken as the font. Any reflection failure
                            // lands in the catch below and is only logged.
                            Object font = p.args[0];
                            Object id = font.getClass().getMethod("getFontId")
                                    .invoke(font);
                            // The assets are loaded only for this id. If they cannot load, the
                            // component counts as not selected and keeps its font digits.
                            boolean mine = ID.equals(id) && load();
                            if (mine) {
                                SELECTED.put(p.thisObject, true);
                            } else {
                                SELECTED.remove(p.thisObject);
                            }
                            // This also runs when mine is false, so digit spans left from an
                            // earlier selection get stripped.
                            refresh(p.thisObject, spec, mine);
                        } catch (Throwable t) {
                            HookEntry.log("Big Clock font", t);
                        }
                    }
                });
                XposedBridge.hookAllMethods(component, "updateTime",
                        new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam p) {
                        // updateTime rewrites the text, so selected components need the spans
                        // re-applied after every call. Unselected components are not touched.
                        if (p.hasThrowable()
                                || !SELECTED.containsKey(p.thisObject)) {
                            return;
                        }
                        try {
                            refresh(p.thisObject, spec, true);
                        } catch (Throwable t) {
                            HookEntry.log("Big Clock time", t);
                        }
                    }
                });
            } catch (Throwable t) {
                HookEntry.log("Big Clock component " + spec[0], t);
            }
        }
    }

    private static void refresh(Object component, String[] spec,
            boolean enabled) {
        // Index 0 of spec is the class name, and the field names start at 1.
        for (int i = 1; i < spec.length; i++) {
            try {
                // getField only finds public fields, including inherited ones. A value that is not
                // a TextView is skipped.
                Object view = component.getClass().getField(spec[i])
                        .get(component);
                if (view instanceof TextView) {
                    apply((TextView) view, enabled);
                }
            } catch (ReflectiveOperationException ignored) {
                // Field missing on this component; skip it.
            }
        }
    }

    /**
     * Turns digits into bitmap glyphs, or back into a normal string,
     * keeping every other span of the current text.
     */
    static void apply(TextView view, boolean enabled) {
        CharSequence current = view.getText();
        if (current == null || current.length() == 0) {
            return;
        }
        // Starting from the plain characters means old DigitSpans are dropped simply by not
        // copying them. That is also how disabling restores the normal digits.
        SpannableString result = new SpannableString(current.toString());
        boolean changed = false;
        if (current instanceof Spanned) {
            Spanned old = (Spanned) current;
            for (Object span : old.getSpans(0, old.length(), Object.class)) {
                if (span instanceof DigitSpan) {
                    // Removing a digit span counts as a change, so the text is reset even when
                    // nothing new is added.
                    changed = true;
                    continue;
                }
                // Watcher and no-copy spans belong to the old text and
                // are not carried over.
                if (span instanceof NoCopySpan
                        || span instanceof SpanWatcher) {
                    continue;
                }
                result.setSpan(span, old.getSpanStart(span),
                        old.getSpanEnd(span), old.getSpanFlags(span));
            }
        }
        // If enabled is true but bitmaps is still null, the digits stay plain.
        if (enabled && bitmaps != null) {
            for (int i = 0; i < result.length(); i++) {
                // Characters below '0' give a negative value, so only ASCII 0 to 9 match.
                int digit = result.charAt(i) - '0';
                if (digit >= 0 && digit <= 9) {
                    result.setSpan(new DigitSpan(bitmaps[digit]), i, i + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    changed = true;
                }
            }
        }
        // setText is skipped when there were no digit spans before and none were added.
        if (changed) {
            view.setText(result, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Synchronized, so only one caller decodes the assets. A failure is not cached, so a later
     * call tries again.
     */
    private static synchronized boolean load() {
        if (bitmaps != null) {
            return true;
        }
        // Without the module path there is no file to read the assets from.
        if (HookEntry.modulePath == null) {
            return false;
        }
        // The bitmaps are filled into a local array and published only once all ten decode.
        // Readers therefore never see a partial set.
        Bitmap[] loaded = new Bitmap[10];
        try (ZipFile zip = new ZipFile(HookEntry.modulePath)) {
            for (int i = 0; i < 10; i++) {
                ZipEntry entry = zip.getEntry("assets/big_clock/" + i + ".png");
                if (entry == null) {
                    // A single missing or undecodable digit fails the whole load.
                    return false;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    loaded[i] = BitmapFactory.decodeStream(in);
                }
                if (loaded[i] == null) {
                    return false;
                }
            }
        } catch (Exception e) {
            HookEntry.log("Big Clock assets", e);
            return false;
        }
        bitmaps = loaded;
        return true;
    }

    /**
     * A "10" drawn with the digit bitmaps and tinted with the given
     * color, for the font picker.
     */
    static Drawable thumbnail(int color, int sizePx) {
        // Returns null when the digit bitmaps cannot be loaded.
        if (!load()) {
            return null;
        }
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            {
                // SRC_IN keeps the bitmap's shape in the opaque color, and the color's own alpha
                // goes to the paint. For example, 0x80FF0000 gives the filter 0xFFFF0000 and alpha
                // 128.
                paint.setColorFilter(new PorterDuffColorFilter(
                        color | 0xFF000000, PorterDuff.Mode.SRC_IN));
                paint.setAlpha(Color.alpha(color));
            }

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                if (bounds.isEmpty()) {
                    return;
                }
                // Each digit is w = h * 0.56 / 0.72 wide, so the pair is about 1.5556 * h wide.
                // For 100 x 100 bounds, h = min(60, 64.3) = 60, w is about 46.7, and the pair is
                // about 93.3 wide.
                float h = Math.min(bounds.height() * 0.6f,
                        bounds.width() / 1.5555555f);
                float w = 0.56f * h / 0.72f;
                // Starting one digit width left of centre puts the "1" and "0" boundary at the
                // exact centre.
                float x = bounds.exactCenterX() - w;
                float y = bounds.exactCenterY() - h / 2f;
                canvas.drawBitmap(bitmaps[1], null,
                        new RectF(x, y, x + w, y + h), paint);
                canvas.drawBitmap(bitmaps[0], null,
                        new RectF(x + w, y, x + w * 2, y + h), paint);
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
            public int getOpacity() {
                // The tint alpha and transparent bitmap pixels make the result translucent.
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public int getIntrinsicWidth() {
                // The intrinsic size is a square of sizePx on each side.
                return sizePx;
            }

            @Override
            public int getIntrinsicHeight() {
                return sizePx;
            }
        };
    }

    /**
     * A span that draws one digit bitmap in place of the digit, as wide
     * as the glyph it replaces.
     */
    private static final class DigitSpan extends ReplacementSpan {

        private final Bitmap bitmap;

        DigitSpan(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // The reserved width is the replaced glyph's advance, so line layout and spacing stay
            // as the font would set them.
            return Math.round(paint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            // Measured the same way as getSize, so the drawn width matches the reserved width.
            float width = paint.measureText(text, start, end);
            // A new Paint is made so the text paint passed in is never modified.
            Paint layer = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            // Tint with the opaque text color, then apply its alpha.
            layer.setColorFilter(new PorterDuffColorFilter(
                    paint.getColor() | 0xFF000000, PorterDuff.Mode.SRC_IN));
            layer.setAlpha(paint.getAlpha());
            // The bitmap sits on the baseline, 0.72 of the text size tall.
            float height = paint.getTextSize() * 0.72f;
            // The bottom edge sits on the baseline y. The aspect ratio follows the glyph width,
            // not the bitmap's own shape.
            canvas.drawBitmap(bitmap, null,
                    new RectF(x, y - height, x + width, y), layer);
        }
    }
}
