/*
 * Drives MainActivity under Robolectric and checks it through a FontStore built on the same
 * application context, so a switch flipped in the activity can be checked by querying the store,
 * and a font added before launch shows in the list. Every test starts the activity through launch,
 * which runs the lifecycle, waits for the promo GIF's loader and drains the main looper, so views
 * are settled before any lookup. The pick and menu helpers drive the document picker and a custom
 * font's popup menu the way a user would. Their results are read back as toasts, dialogs and the
 * screen's texts.
 */
package dev.dravirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed screen qualifiers give laid-out views a real size, which the promo header test needs
 * for its height and scroll checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    private Context context;
    private FontStore store;

    /**
     * Each test gets a new store over the application context, and tests that need a custom font
     * add it here before launching.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new FontStore(context);
    }

    /** Starts the activity, then waits for the promo header's GIF that it loads. */
    private ActivityController<MainActivity> launch() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so the list is
        // already built when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.join("Module promo GIF");
        // Draining the main looper after the join applies whatever the GIF loader posted back to
        // the UI thread.
        idle();
        return controller;
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock; tests call
     * it after work that posts back to the UI.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The decor view is the root for every text and view search, so dialogs and popups in other
     * windows are not searched here.
     */
    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void listShowsStatusAddButtonCategoriesAndFontsUnderThePromo() throws Exception {
        // A custom font is added first so the Custom category exists; the delete test shows that
        // this heading is absent when there are no custom fonts.
        TestSupport.addCustom(store);
        MainActivity activity = launch().get();
        List<String> texts = TestSupport.texts(screen(activity));
        assertTrue(texts.contains(context.getString(R.string.status_unknown)));
        assertTrue(texts.contains(context.getString(R.string.add_font)));
        // Starting at -1 makes the check catch both a missing category (indexOf gives -1, which is
        // not greater than -1) and one listed out of order, such as Samsung at 5 after Apple at 7.
        int last = -1;
        for (String category : Arrays.asList("Apple", "Samsung", "Google", "Xiaomi", "OPPO", "Huawei", "Nothing",
                "Motorola", "Other", "Custom")) {
            int at = texts.indexOf(category);
            assertTrue(category + " after the previous category", at > last);
            last = at;
        }
        for (FontSpec font : store.all()) assertTrue(font.name, texts.contains(font.name));
        // The first TextView in the Geist row is its sample line, which must carry the sample
        // string and a typeface of its own.
        TextView sample = TestSupport.find(TestSupport.rowOf(screen(activity), "Geist"), TextView.class).get(0);
        assertEquals(context.getString(R.string.sample), sample.getText().toString());
        assertNotNull(sample.getTypeface());
        ScrollView scroll = TestSupport.find(screen(activity), ScrollView.class).get(0);
        View column = scroll.getChildAt(0);
        // The scroll view's column starts with a FrameLayout holding the promo ImageView, so the
        // header sits above the status line and the list.
        assertTrue(((FrameLayout) ((android.view.ViewGroup) column).getChildAt(0)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void fontSwitchShowsAndHidesOneFont() throws Exception {
        MainActivity activity = launch().get();
        Switch toggle = TestSupport.find(TestSupport.rowOf(screen(activity), "Geist"), Switch.class).get(0);
        // Built-in fonts start shown, so the switch is checked before the first click.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(store.isShown("lf.geist"));
        // Only the clicked font changes: Geist Mono, whose id begins with the same text, stays
        // shown.
        assertTrue(store.isShown("lf.geist_mono"));
        toggle.performClick();
        assertTrue(store.isShown("lf.geist"));
    }

    @Test
    public void categorySwitchShowsAndHidesTheWholeCategory() throws Exception {
        MainActivity activity = launch().get();
        // The first Switch in the Nothing heading row is the category's switch; one click hides
        // all three of its fonts.
        TestSupport.find(TestSupport.rowOf(screen(activity), "Nothing"), Switch.class).get(0).performClick();
        for (String id : new String[] {"lf.nothing_ntype", "lf.nothing_ndot", "lf.nothing_thin"}) {
            assertFalse(store.isShown(id));
        }
        // A font from another category is unaffected.
        assertTrue(store.isShown("lf.moto_milky"));
        Switch font = TestSupport.find(TestSupport.rowOf(screen(activity), "Nothing Ndot 55"), Switch.class).get(0);
        // The font row's own switch follows the category change without a relaunch.
        assertFalse(font.isChecked());
    }

    /** Picks the file in the document picker, then waits for the import's message. */
    private String pick(MainActivity activity, File file) throws Exception {
        // The first Button on the screen is the add font button.
        TestSupport.find(screen(activity), Button.class).get(0).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Feeds the picker's result back as a file Uri; the activity shows the adding toast at
        // once, before the import finishes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(context.getString(R.string.adding_font), ShadowToast.getTextOfLatestToast());
        // The import runs on its own thread; after joining it, idle lets the result toast posted
        // to the UI thread appear, and that toast is returned.
        TestSupport.join("LockFonts-import");
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addFontImportsThePickedFileAndListsItUnderCustom() throws Exception {
        MainActivity activity = launch().get();
        File font = TestSupport.asset(context, "fonts/geist.ttf");
        // The name comes from inside the file, not from its file name, so geist.ttf is listed as
        // DejaVu Sans Mono Book.
        assertEquals("Added DejaVu Sans Mono Book", pick(activity, font));
        List<String> texts = TestSupport.texts(screen(activity));
        assertTrue(texts.indexOf("DejaVu Sans Mono Book") > texts.indexOf("Custom"));
        assertEquals(1, store.customs().size());

        // Picking the same file again is refused and names the font it matches.
        assertEquals("This font is already added as DejaVu Sans Mono Book", pick(activity, font));
        // A file of MAX_FONT_BYTES + 1 bytes, one byte over the limit, gets the size error.
        assertEquals(context.getString(R.string.err_too_big),
                pick(activity, TestSupport.file(context, "big.ttf", new byte[(int) FontStore.MAX_FONT_BYTES + 1])));
        assertEquals(context.getString(R.string.err_not_font),
                pick(activity, TestSupport.file(context, "notes.ttf", "just some text, not a font".getBytes())));
        // A 64-byte buffer that starts with the four WOFF signature bytes gets its own error
        // rather than the generic not-a-font one.
        byte[] woff = new byte[64];
        System.arraycopy("wOFF".getBytes(), 0, woff, 0, 4);
        assertEquals(context.getString(R.string.err_woff), pick(activity, TestSupport.file(context, "web.woff", woff)));
        // None of the refused picks added a font, so the first import is still the only custom
        // font.
        assertEquals(1, store.customs().size());
    }

    @Test
    public void addFontWithoutAPickerSaysSo() throws Exception {
        // With activity checking on, starting an intent that no activity resolves fails, and the
        // activity must answer with the no-picker toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = launch().get();
        TestSupport.find(screen(activity), Button.class).get(0).performClick();
        assertEquals(context.getString(R.string.err_no_picker), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the custom font's menu and picks the item at that position. */
    private void menu(MainActivity activity, String name, int item) {
        // The first ImageButton in the font's row opens its popup menu; item 0 is rename and item
        // 1 is delete.
        TestSupport.find(TestSupport.rowOf(screen(activity), name), ImageButton.class).get(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the chosen item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
    }

    @Test
    public void renameChangesACustomFontsName() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        MainActivity activity = launch().get();
        menu(activity, font.name, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The surrounding spaces must be trimmed from the stored and listed name.
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("  My Clock ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("My Clock", store.customs().get(0).name);
        assertTrue(TestSupport.texts(screen(activity)).contains("My Clock"));
    }

    @Test
    public void deleteRemovesACustomFontAfterConfirming() throws Exception {
        FontSpec font = TestSupport.addCustom(store);
        MainActivity activity = launch().get();
        menu(activity, font.name, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation names the font, and nothing is removed until the positive button is
        // pressed.
        assertEquals("Delete " + font.name + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.customs().isEmpty());
        // Deleting removes the stored font file as well as its list entry, and the Custom heading
        // goes once the category is empty.
        assertFalse(store.customFile(font.id).exists());
        assertFalse(TestSupport.texts(screen(activity)).contains("Custom"));
    }

    @Test
    public void statusTellsWhetherAHookedClientSaidHello() throws Exception {
        ActivityController<MainActivity> controller = launch();
        List<String> texts = TestSupport.texts(screen(controller.get()));
        assertTrue(texts.contains(context.getString(R.string.status_unknown)));
        // From here on, provider calls appear to come from the SystemUI package, so the hello call
        // counts as a hooked client checking in.
        TestSupport.callAs(context, "com.android.systemui");
        context.getContentResolver().call(FontsProvider.CONTENT_URI, "hello", null, null);
        // The status is read again on resume, so a pause and resume is enough to show the new
        // state.
        controller.pause().resume();
        assertTrue(TestSupport.texts(screen(controller.get())).contains(context.getString(R.string.status_ok)));
    }

    @Test
    public void promoHeaderOpensOnAResistedPullPlaysAndLinksToTheChannel() throws Exception {
        MainActivity activity = launch().get();
        ScrollView scroll = TestSupport.find(screen(activity), ScrollView.class).get(0);
        ImageView image = TestSupport.find(scroll, ImageView.class).get(0);
        // The header's height is taken from the ImageView's parent frame.
        int header = ((View) image.getParent()).getHeight();
        assertTrue(header > 0);
        // The list opens scrolled down by exactly the header's height, so the header is hidden and
        // its image fully transparent.
        assertEquals(header, scroll.getScrollY());
        assertEquals(0f, image.getAlpha(), 0f);

        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A drag of twice the header's height must reveal only part of it: the pull moves the list
        // less than the finger.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100 + 2 * header, 0));
        int shown = header - scroll.getScrollY();
        assertTrue("resisted", shown > 0 && shown < header);
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 100 + 2 * header, 0));
        // After release, one second of looper time lets the opening animation finish at scroll 0,
        // and the GIF is then playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, scroll.getScrollY());
        assertTrue(((Animatable) image.getDrawable()).isRunning());

        image.performClick();
        // Tapping the image starts a view intent carrying the channel's link.
        assertEquals(Uri.parse("tg://resolve?domain=examplechannel"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
