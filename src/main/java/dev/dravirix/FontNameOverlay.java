/*
 * Keeps at most one label per list, looked up through LIVE, to show a font name drawn in a
 * ViewOverlay. show creates or hides it, and position picks the nearest ancestor with room below
 * the list, or the list itself, and lays the label out by hand. The list's layout changes, global
 * layout passes and attach events all call position again. On detach the label and every listener
 * are removed and the entry dropped, so a later show builds a fresh overlay.
 */
package dev.dravirix;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Shows the active font's name as an overlay label below a native list view, or at the bottom of
 * the list when no ancestor has room. Using the view overlay avoids triggering layout.
 */
final class FontNameOverlay implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Weak keys and values keep the map from holding a list or overlay alive. The overlay stays
     * reachable through the listeners it registers on the list.
     */
    private static final WeakHashMap<ViewGroup, WeakReference<FontNameOverlay>> LIVE =
            new WeakHashMap<>();

    private final ViewGroup list;
    final TextView label;
    /**
     * Group whose overlay currently holds the label; null until first placed.
     */
    private ViewGroup host;
    /**
     * Observer last registered with, compared by identity in observeLayout.
     */
    private ViewTreeObserver observer;
    /**
     * False makes every position call hide the label, whatever layout callback triggers it.
     */
    private boolean hasName;

    private FontNameOverlay(ViewGroup list) {
        this.list = list;
        label = new TextView(list.getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xffffffff);
        label.setTextSize(12f);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(dp(4), 0, dp(4), 0);
        label.setShadowLayer(dp(1), 0f, dp(1), 0xaa000000);
        label.setClickable(false);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        list.addOnLayoutChangeListener(this);
        list.addOnAttachStateChangeListener(this);
        observeLayout();
    }

    /** Shows or clears the active font name for a native list. */
    static void show(ViewGroup list, String fontName) {
        WeakReference<FontNameOverlay> ref = LIVE.get(list);
        FontNameOverlay overlay = ref == null ? null : ref.get();
        // A blank name only hides an existing label, keeping its listeners; no overlay is created
        // for it.
        if (fontName == null || fontName.trim().isEmpty()) {
            if (overlay != null) {
                overlay.hasName = false;
                overlay.label.setVisibility(View.GONE);
            }
            return;
        }
        if (overlay == null) {
            overlay = new FontNameOverlay(list);
            LIVE.put(list, new WeakReference<>(overlay));
        }
        overlay.hasName = true;
        overlay.label.setText(fontName);
        // Called directly because adding to an overlay or changing text does not run position
        // through layout.
        overlay.position();
    }

    /** The overlay currently attached to a native list, for tests. */
    static FontNameOverlay currentForTest(ViewGroup list) {
        WeakReference<FontNameOverlay> ref = LIVE.get(list);
        return ref == null ? null : ref.get();
    }

    private int dp(float value) {
        // At density 2.75, dp(22) is 60.5, rounded to 61.
        return Math.round(value * list.getResources().getDisplayMetrics().density);
    }

    /**
     * The tree observer can change when the list is attached to a window. Re-register only when it
     * differs, and leave the old one if it is dead. A dead floating observer was merged into the
     * window's, listener included, so it is removed there before being added once.
     */
    private void observeLayout() {
        ViewTreeObserver current = list.getViewTreeObserver();
        if (observer == current) return;
        if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
        observer = current;
        if (!observer.isAlive()) return;
        observer.removeOnGlobalLayoutListener(this);
        observer.addOnGlobalLayoutListener(this);
    }

    private void position() {
        if (!hasName || !list.isShown()) {
            label.setVisibility(View.GONE);
            return;
        }

        int labelHeight = dp(22);
        int gap = dp(3);
        Rect listBounds = new Rect();
        ViewGroup target = null;
        // Nearest ancestor with room for the label below the list.
        ViewParent parent = list.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            // The drawing rect is refetched each pass because offsetDescendantRectToMyCoords
            // rewrites it in the group's coordinates. At density 2, a list bottom of 900 in a
            // group 960 high fits, since 900 + 6 + 44 = 950.
            list.getDrawingRect(listBounds);
            group.offsetDescendantRectToMyCoords(list, listBounds);
            if (listBounds.bottom + gap + labelHeight <= group.getHeight()) {
                target = group;
                break;
            }
            parent = group.getParent();
        }

        if (target == null) {
            target = list;
            // Bounds in the list's own coordinates; the label is then drawn over the list's bottom
            // edge.
            list.getDrawingRect(listBounds);
        }

        // Width is the narrower of list and target minus a 12dp margin; at density 2 a 100px list
        // leaves 76px.
        int maxWidth = Math.max(0, Math.min(listBounds.width(), target.getWidth()) - dp(12));
        if (maxWidth == 0 || target.getHeight() == 0) {
            label.setVisibility(View.GONE);
            return;
        }

        // Moves the label only when the target changes, so a single overlay holds it.
        if (host != target) {
            if (host != null) host.getOverlay().remove(label);
            host = target;
            host.getOverlay().add(label);
        }

        int width = Math.min(maxWidth, dp(240));
        int height = Math.min(target.getHeight(), labelHeight);
        // Centred under the list but clamped inside the target: width 480, centerX 1000 and target
        // 1080 give 760, clamped to 600.
        int left = Math.max(0, Math.min(target.getWidth() - width,
                listBounds.centerX() - width / 2));
        int top = target == list ? Math.max(0, target.getHeight() - height)
                : listBounds.bottom + gap;

        // Overlay children are not measured or laid out by their host, so both are done here with
        // exact sizes.
        label.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        label.layout(left, top, left + width, top + height);
        // Copies the list's alpha only when positioned, so the label fades with it.
        label.setAlpha(list.getAlpha());
        label.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGlobalLayout() {
        position();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        position();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observeLayout();
        position();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Full teardown: the next show for this list starts from a new overlay.
        if (host != null) host.getOverlay().remove(label);
        if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
        observer = null;
        list.removeOnLayoutChangeListener(this);
        list.removeOnAttachStateChangeListener(this);
        LIVE.remove(list);
    }
}
