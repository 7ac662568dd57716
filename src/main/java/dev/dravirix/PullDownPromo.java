/*
 * Builds a pull-down header that sits above a given content view inside a ScrollView and shows a
 * tappable animated image. `install` wraps the header, the content and a bottom spacer in a
 * vertical column, and makes the ScrollView the activity's content view. It then hands every view
 * to a Controller. The Controller turns scroll and touch events into one shared state: the
 * header's shown fraction, whether a finger is tracking or pulling, and whether momentum is being
 * suppressed. The image's opacity and its animation's start and stop follow the scroll position,
 * which they read through `updateProgress`.
 */
package dev.dravirix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Pull-down promo header placed above the given content inside a ScrollView.
 *
 * <p>The header starts scrolled out of view. Pulling down at the top reveals it with
 * resistance; releasing past {@link #OPEN_FRACTION} opens it fully, otherwise it closes.
 * After a release, momentum alone does not reveal the header.
 */
final class PullDownPromo {
    /**
     * Resistance length is header height times this factor; for a 500 px header it is 1100 px, so
     * 1100 px of finger travel shows half the header.
     */
    private static final float RESISTANCE = 2.2f;
    /**
     * The inertia window ends this long after the last scroll event, because each scroll during
     * inertia re-posts the timer.
     */
    private static final long INERTIA_IDLE_MS = 150L;

    /**
     * With a 500 px header, reaching 0.30 takes 1100 × 0.3 / 0.7 ≈ 471 px of travel beyond the
     * touch slop.
     */
    private static final float OPEN_FRACTION = 0.30f;
    private static final long OPEN_MS = 300L;
    private static final long CLOSE_MS = 220L;
    /**
     * The animation starts above this visible fraction but stops only at exactly 0, so small
     * jitter near the hidden edge does not toggle it.
     */
    private static final float GIF_START_PROGRESS = 0.01f;
    // Square size of the promo image in pixels.
    private static final int GIF_PX = 384;
    /**
     * Tried in order; the first link whose activity starts without throwing wins.
     */
    private static final String[] LINKS = new String[]{"tg://resolve?domain=examplechannel"};
    private static final int GIF_SCALE = 3;
    // Visible fraction of the header at which the image becomes fully opaque.
    private static final float ALPHA_FULL = 0.35f;

    private PullDownPromo() {
    }

    /**
     * If content is the scroll's current child, removeAllViews detaches it first, so it can be
     * added to the column without already having a parent.
     */
    static void install(Activity activity, ScrollView scroll, View content) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Stays transparent until the Controller is initialized and computes visibility.
        image.setAlpha(0f);
        image.setScaleX(1f);
        image.setScaleY(1f);
        image.setContentDescription("@examplechannel");
        image.setOnClickListener(v -> openChannel(activity));

        // Header holding the image; its top margin follows the content's top padding.
        FrameLayout header = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The margin is updated before super.onMeasure, so the current measure pass
                // already lays out with the content's latest top padding.
                ViewGroup.LayoutParams lp = image.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) lp).topMargin = gifTopMargin(activity, content);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
            GIF_PX, GIF_PX, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        imageParams.topMargin = gifTopMargin(activity, content);
        header.addView(image, imageParams);

        scroll.removeAllViews();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(content, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Trailing spacer so the content can scroll far enough to hide the header.
        View bottomSpace = new View(activity);
        // Placeholder height only; once the ScrollView and content have sizes, updateBottomSpace
        // replaces it with the exact gap needed.
        column.addView(bottomSpace, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(activity, 130f) + GIF_PX));
        scroll.addView(column, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(scroll);

        Controller controller =
            new Controller(activity, scroll, column, content, header, image, bottomSpace);
        // Listeners are bound before the image loads, so the loaded drawable's first
        // updateProgress sees the current scroll state.
        controller.bind();
        controller.loadGif();
    }

    /**
     * With density 2 and 40 px top padding: 40 − 16 = 24, plus 40 gives 64, above the 44 px floor.
     * With zero padding the 44 px floor wins.
     */
    private static int gifTopMargin(Activity activity, View content) {
        int cardPadding = content.getPaddingTop();
        int textTopPadding = Math.max(0, cardPadding - dp(activity, 8f));
        return Math.max(dp(activity, 22f), textTopPadding + cardPadding);
    }

    /**
     * ActivityNotFoundException is a RuntimeException, so a link with no handler falls through to
     * the next one; if all fail the tap does nothing.
     */
    private static void openChannel(Activity activity) {
        for (String link : LINKS) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                return;
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Rounds to whole pixels, e.g. density 2.75 × 8 dp = 22 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Runs the pull state machine: it watches touches and scrolls, decides between a resisted pull
     * and normal scrolling, and animates open or closed on release.
     */
    private static final class Controller {
        private final Activity activity;
        private final ScrollView scroll;
        private final LinearLayout column;
        private final View content;
        private final FrameLayout header;
        private final ImageView image;
        private final View bottomSpace;
        private final int touchSlop;

        private final Runnable inertiaEnd = () -> inertia = false;

        /**
         * True while the header is in resisted-pull mode (hidden or being pulled). False once it
         * is opened or freely scrolled to the top.
         */
        private boolean heavy = true;
        private boolean inertia;
        private boolean tracking;
        private boolean pulling;
        private boolean initialized;
        private boolean fingerMovingDown;
        private boolean gifRunning;
        /**
         * Header visible fraction in 0..1 while heavy; pullTravel is finger travel in pixels
         * beyond the slop.
         */
        private float pullShown;
        private float pullTravel;
        private float lastY;
        /**
         * Lowest finger Y seen while resting at the header boundary; a pull starts when the finger
         * moves more than touchSlop below it.
         */
        private float minY;
        /**
         * Non-null only while an open or close animation runs, so a new touch can grab it.
         */
        private ValueAnimator animator;

        Controller(
            Activity activity,
            ScrollView scroll,
            LinearLayout column,
            View content,
            FrameLayout header,
            ImageView image,
            View bottomSpace) {
            this.activity = activity;
            this.scroll = scroll;
            this.column = column;
            this.content = content;
            this.header = header;
            this.image = image;
            this.bottomSpace = bottomSpace;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        void bind() {
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> onScrolled(y));
            // Returning true consumes the event, so the ScrollView does not scroll while a pull is
            // in progress.
            scroll.setOnTouchListener((v, event) -> onTouch(event));
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayout);
            // Retries initialization before each draw until it succeeds, then removes itself;
            // returning true lets the frame draw.
            scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    tryInitialize();
                    if (initialized) {
                        scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        }

        private void onLayout() {
            // The spacer is sized first, because initialization needs the column to scroll at
            // least one header height.
            updateBottomSpace();
            tryInitialize();
        }

        /**
         * Sizes the spacer so the column equals header plus max(content, viewport), making the
         * scroll range at least the header height. Example: viewport 1800, content 1200 gives a
         * 600 px spacer; content 2000 gives 0.
         */
        private void updateBottomSpace() {
            int viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
            int contentHeight = content.getHeight();
            if (viewport <= 0 || contentHeight <= 0) {
                return;
            }
            int needed = Math.max(0, viewport - contentHeight);
            ViewGroup.LayoutParams params = bottomSpace.getLayoutParams();
            // Changing layout params triggers another global layout; comparing first stops that
            // from repeating without end.
            if (params.height != needed) {
                params.height = needed;
                bottomSpace.setLayoutParams(params);
            }
        }

        private void tryInitialize() {
            if (initialized) {
                return;
            }
            int h = header.getHeight();
            int viewport = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
            if (h <= 0 || viewport <= 0) {
                return;
            }
            // Maximum scroll offset; if it is smaller than the header, the header cannot be
            // scrolled fully out of view yet.
            int space = column.getHeight() - viewport;
            if (space < h) {
                return;
            }
            initialized = true;
            heavy = true;
            scroll.scrollTo(0, h);
            updateProgress();
        }

        private boolean canPull() {
            int h = header.getHeight();
            // A pull may start only at the header boundary; the 1 px tolerance absorbs rounding
            // from applyPull.
            return initialized && heavy && h > 0 && Math.abs(scroll.getScrollY() - h) <= 1;
        }

        private boolean onTouch(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return beginGesture(e);
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return onRelease();
                case MotionEvent.ACTION_MOVE:
                    // A MOVE with no tracked DOWN starts the gesture here; if it grabbed an
                    // animation, the event is consumed.
                    if (!tracking && beginGesture(e)) {
                        return true;
                    }
                    return onMove(e);
                default:
                    // Other actions, such as extra pointers, are consumed only while pulling.
                    return pulling;
            }
        }

        /**
         * Resets per-gesture state. Returns true only when the touch catches a running animation
         * partway, which turns it straight into a pull.
         */
        private boolean beginGesture(MotionEvent e) {
            tracking = true;
            inertia = false;
            scroll.removeCallbacks(inertiaEnd);
            lastY = minY = e.getY();
            fingerMovingDown = false;
            if (animator != null) {
                // New finger grabs a running open/close animation and becomes a live pull.
                animator.cancel();
                animator = null;
                if (initialized && heavy && scroll.getScrollY() < header.getHeight()) {
                    pullShown = visibleFraction();
                    pulling = true;
                    // Inverts the resistance curve so the drag continues from the current
                    // position; shown 0.5 with a 500 px header gives 1100 px.
                    pullTravel = travelFor(pullShown);
                    return true;
                }
            }
            return false;
        }

        private boolean onMove(MotionEvent e) {
            float y = e.getY();
            if (y != lastY) {
                fingerMovingDown = y > lastY;
            }
            if (pulling) {
                // Each move adds its raw delta, and shownFor maps the total through the resistance
                // curve.
                pullTravel += y - lastY;
                lastY = y;
                if (pullTravel <= 0f) {
                    pulling = false;
                    pullTravel = 0f;
                    applyPull(0f);
                    // Hand the gesture to ScrollView so one drag can continue upward in
                    // the same direction: first closing, then list scrolling.
                    MotionEvent down = MotionEvent.obtain(e.getDownTime(), e.getEventTime(),
                        MotionEvent.ACTION_DOWN, e.getX(), y, e.getMetaState());
                    scroll.onTouchEvent(down);
                    down.recycle();
                    // Returning false lets this MOVE reach the ScrollView, which now has a fresh
                    // DOWN to start its own drag from.
                    return false;
                }
                applyPull(shownFor(pullTravel));
                return true;
            }
            if (canPull()) {
                minY = Math.min(minY, y);
                if (y - minY > touchSlop) {
                    pulling = true;
                    // Only travel past the slop counts, so the header starts from near zero. With
                    // slop 24, minY 300 and y 330, travel is 6.
                    pullTravel = y - minY - touchSlop;
                    lastY = y;
                    applyPull(shownFor(pullTravel));
                    return true;
                }
            } else {
                // Away from the boundary the baseline follows the finger, so a later pull is
                // measured from where the boundary was reached.
                minY = y;
            }
            lastY = y;
            return false;
        }

        private boolean onRelease() {
            tracking = false;
            if (pulling) {
                pulling = false;
                float shown = pullShown;
                // Exactly 0.30 opens; anything below animates closed.
                animatePull(shown, shown >= OPEN_FRACTION ? 1f : 0f);
                return true;
            }
            // A release with the header hidden opens the inertia window, so a following fling
            // cannot scroll the header into view.
            if (initialized && heavy && scroll.getScrollY() >= header.getHeight()) {
                inertia = true;
                scroll.removeCallbacks(inertiaEnd);
                scroll.postDelayed(inertiaEnd, INERTIA_IDLE_MS);
            }
            return false;
        }

        private void onScrolled(int y) {
            int h = header.getHeight();
            if (initialized && heavy && h > 0 && y < h && !pulling) {
                if (inertia && !tracking) {
                    // Momentum after release must not reveal the header; pin the content
                    // and stop the fling.
                    scroll.scrollTo(0, h);
                    scroll.smoothScrollBy(0, 0);
                    return;
                }
                // A downward drag that the ScrollView scrolled itself is snapped back and
                // restarted as a pull from zero.
                if (tracking && fingerMovingDown) {
                    // The finger scrolled the header into view; turn the drag into a pull.
                    pulling = true;
                    scroll.scrollTo(0, h);
                    pullShown = 0f;
                    pullTravel = 0f;
                    updateProgress();
                    return;
                }
                // Reaching the very top with no finger, momentum or animation leaves heavy mode,
                // so the header then scrolls as plain content.
                if (!tracking && !inertia && animator == null && y <= 0) {
                    heavy = false;
                }
            }
            updateProgress();
            if (inertia) {
                scroll.removeCallbacks(inertiaEnd);
                scroll.postDelayed(inertiaEnd, INERTIA_IDLE_MS);
            }
        }

        /**
         * The 1 px floor keeps shownFor's denominator positive before the header is measured.
         */
        private float resistancePx() {
            return Math.max(1, header.getHeight()) * RESISTANCE;
        }

        /**
         * Gives shown = travel / (R + travel): 0 maps to 0 and R maps to 0.5; the result
         * approaches 1 but never reaches it.
         */
        private float shownFor(float travel) {
            return travel / (resistancePx() + travel);
        }

        private float travelFor(float shown) {
            // The clamp avoids dividing by zero at shown = 1; at 0.999 the travel is 999 × R.
            float s = Math.min(shown, 0.999f);
            return resistancePx() * s / (1f - s);
        }

        private void applyPull(float shown) {
            pullShown = Math.max(0f, Math.min(1f, shown));
            int h = header.getHeight();
            if (h > 0) {
                // A 500 px header at shown 0.3 scrolls to 350. updateProgress then re-reads
                // pullShown from this rounded offset.
                scroll.scrollTo(0, Math.round(h * (1f - pullShown)));
            }
            updateProgress();
        }

        private void animatePull(float from, float to) {
            if (animator != null) {
                animator.cancel();
            }
            // Equal endpoints, such as a release at shown 0, finish at once with no animation.
            if (from == to) {
                finishPull(to >= 1f);
                return;
            }
            boolean opening = to >= 1f;
            ValueAnimator anim = ValueAnimator.ofFloat(from, to);
            anim.setDuration(opening ? OPEN_MS : CLOSE_MS);
            anim.setInterpolator(new DecelerateInterpolator(1.6f));
            anim.addUpdateListener(v -> applyPull((Float) v.getAnimatedValue()));
            // Stored before start, so beginGesture can cancel and take over the animation at any
            // frame.
            animator = anim;
            anim.addListener(new AnimatorListenerAdapter() {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel as well. This flag
                // stops a canceled animation from snapping to its target.
                private boolean canceled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (canceled) {
                        return;
                    }
                    animator = null;
                    finishPull(opening);
                }
            });
            anim.start();
        }

        /**
         * Opening leaves heavy mode at scroll 0; closing re-enters it with the header hidden at
         * scroll h.
         */
        private void finishPull(boolean opened) {
            pullTravel = 0f;
            if (opened) {
                heavy = false;
                pullShown = 1f;
                scroll.scrollTo(0, 0);
            } else {
                heavy = true;
                pullShown = 0f;
                scroll.scrollTo(0, header.getHeight());
            }
            updateProgress();
        }

        /**
         * Derives visibility from the clamped scroll offset. Example: h 500 and scrollY 350 give
         * visible 0.3 and alpha 0.3 / 0.35 ≈ 0.86.
         */
        private void updateProgress() {
            if (!initialized) {
                image.setAlpha(0f);
                return;
            }
            int h = header.getHeight();
            if (h <= 0) {
                return;
            }
            int y = Math.max(0, Math.min(h, scroll.getScrollY()));
            float visible = 1f - (float) y / h;
            if (heavy) {
                pullShown = visible;
                if (y >= h) {
                    pullShown = 0f;
                }
            } else if (y >= h) {
                heavy = true;
                pullShown = 0f;
            }
            // Fade in until ALPHA_FULL of the header is visible, then stay opaque.
            image.setAlpha(Math.min(1f, visible / ALPHA_FULL));
            updateGifState(visible);
        }

        private float visibleFraction() {
            int h = header.getHeight();
            if (h <= 0) {
                return 0f;
            }
            return Math.max(0f, Math.min(1f, 1f - (float) scroll.getScrollY() / h));
        }

        private void updateGifState(float progress) {
            if (progress > GIF_START_PROGRESS) {
                if (!gifRunning) {
                    gifRunning = true;
                    startGif();
                }
            } else if (progress <= 0f && gifRunning) {
                gifRunning = false;
                stopGif();
            }
        }

        void loadGif() {
            // Decodes off the UI thread and applies the drawable through image.post on the UI
            // thread; a decoding failure leaves the image empty.
            Thread loader = new Thread(() -> {
                try {
                    ImageDecoder.Source source = ImageDecoder.createSource(activity.getAssets(), "car.gif");
                    Drawable drawable = ImageDecoder.decodeDrawable(source);
                    image.post(() -> {
                        image.setImageDrawable(drawable);
                        // Any earlier startGif ran on the old drawable, so the flag is reset to
                        // let updateProgress start the new one if the header is visible.
                        gifRunning = false;
                        updateProgress();
                    });
                } catch (Throwable ignored) {
                }
            }, "Module promo GIF");
            loader.setDaemon(true);
            loader.start();
        }

        /**
         * Only Animatable drawables, such as an animated GIF decoded by ImageDecoder, can be
         * started or stopped here; others are left as they are.
         */
        private void startGif() {
            Drawable drawable = image.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        }

        private void stopGif() {
            Drawable drawable = image.getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
        }
    }
}
