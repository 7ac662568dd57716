/*
 * Builds the whole screen in code: a vertical column with a status line, an add button, and one
 * group per category of font rows, each with a sample, a name and a visibility switch. FontStore
 * holds all shared state. Every edit writes to the store, and renames, deletes, imports and
 * category switches then call rebuild, which throws the views away and recreates them from
 * store.all(). Adding a font runs through the system document picker, onActivityResult, a worker
 * thread calling store.importFont, and back to the main thread for a toast and a rebuild. The
 * status line reads the clients' lastSeen times from the store, and reads them again on each
 * resume.
 */
package dev.dravirix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The font manager: every font by category, with its lock screen visibility, and the custom fonts
 * the user adds, renames and deletes. Views are built in code, under the pull-down promo header.
 */
public final class MainActivity extends Activity {

    private static final int PICK_FONT = 1;
    /**
     * Popup item ids; showMenu treats any id other than MENU_RENAME as delete, so these only need
     * to differ from each other.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_DELETE = 2;

    /** The name of each category, in the order of BuiltinFonts.CATEGORIES. */
    private static final int[] CATEGORY_NAMES = {
            R.string.cat_apple, R.string.cat_samsung, R.string.cat_google, R.string.cat_xiaomi,
            R.string.cat_oppo, R.string.cat_huawei, R.string.cat_nothing, R.string.cat_motorola,
            R.string.cat_other, R.string.cat_custom,
    };

    /** Sample typefaces by font id, so a rebuild of the list does not load every font again. */
    private final Map<String, Typeface> samples = new HashMap<>();
    /**
     * Created in onCreate before the first rebuild; every other method reads it, so none may run
     * earlier.
     */
    private FontStore store;
    private LinearLayout column;
    /**
     * Replaced on every rebuild, so updateStatus writes to the view currently in the column.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new FontStore(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The store and column must exist before rebuild fills the column, and the column is
        // filled before it is passed to PullDownPromo along with a new ScrollView.
        rebuild();
        PullDownPromo.install(this, new ScrollView(this), column);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A client's lastSeen time can change while the activity is in the background, so the
        // status is read again each time the activity returns.
        updateStatus();
    }

    /** Fills the column: status, the add button, then each category that has fonts. */
    private void rebuild() {
        // Clearing first lets rebuild run any number of times; the status view is new each time,
        // so the field is reassigned before updateStatus writes to it.
        column.removeAllViews();
        status = new TextView(this);
        column.addView(status);
        updateStatus();
        Button add = new Button(this);
        add.setText(R.string.add_font);
        add.setOnClickListener(v -> pickFont());
        column.addView(add);
        List<FontSpec> all = store.all();
        // Categories come in BuiltinFonts.CATEGORIES order, and index i also picks the name from
        // CATEGORY_NAMES, so both arrays must keep the same length and order.
        for (int i = 0; i < BuiltinFonts.CATEGORIES.length; i++) {
            String category = BuiltinFonts.CATEGORIES[i];
            List<FontSpec> fonts = new ArrayList<>();
            // Starts true and is and-ed with each font's state, so the category switch is on only
            // when every font in it is shown; three fonts with one hidden give off.
            boolean allShown = true;
            for (FontSpec font : all) {
                if (!font.category.equals(category)) continue;
                fonts.add(font);
                allShown &= store.isShown(font.id);
            }
            // A category with no fonts gets no heading at all, for instance the custom category
            // before anything is imported.
            if (fonts.isEmpty()) continue;
            LinearLayout heading = row();
            TextView name = text(getString(CATEGORY_NAMES[i]), 20f);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            heading.addView(name, weighted());
            // Setting the whole category changes every font in it, so the list is rebuilt to bring
            // each font's switch in line.
            heading.addView(toggle(R.string.show_category, allShown, shown -> {
                store.setCategoryShown(category, shown);
                rebuild();
            }));
            column.addView(heading);
            for (FontSpec font : fonts) column.addView(fontRow(font));
        }
    }

    /** Shows whether a hooked client has said hello. */
    private void updateStatus() {
        boolean seen = false;
        // Any client with a lastSeen above zero counts; zero is what the store reports for a
        // client that never said hello.
        for (String client : FontsProvider.CLIENTS) seen |= store.lastSeen(client) > 0;
        status.setText(seen ? R.string.status_ok : R.string.status_unknown);
    }

    /** The sample in the font, its name, its switch and, for a custom font, its menu. */
    private View fontRow(FontSpec font) {
        LinearLayout row = row();
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView sample = text(getString(R.string.sample), 32f);
        // computeIfAbsent loads each id once for the activity's life, so a renamed custom font
        // keeps its typeface. A null result is not stored, so a font that failed to load is tried
        // again on each rebuild.
        sample.setTypeface(samples.computeIfAbsent(font.id, id -> sampleTypeface(font)));
        texts.addView(sample);
        texts.addView(text(font.name, 14f));
        row.addView(texts, weighted());
        // A single font's switch writes straight to the store without a rebuild, so the category
        // switch above keeps its old state until the next rebuild.
        row.addView(toggle(R.string.show_font, store.isShown(font.id), shown -> store.setShown(font.id, shown)));
        if (font.isCustom()) {
            ImageButton more = new ImageButton(this);
            more.setImageResource(R.drawable.ic_more);
            more.setContentDescription(getString(R.string.more));
            more.setOnClickListener(v -> showMenu(v, font));
            row.addView(more);
        }
        return row;
    }

    /** The font at its default weight; build() gives null (the default font) when it cannot be loaded. */
    private Typeface sampleTypeface(FontSpec font) {
        // Custom fonts are read from the store's file for their id, built-in ones from the app's
        // assets by path.
        Typeface.Builder builder = font.isCustom()
                ? new Typeface.Builder(store.customFile(font.id))
                : new Typeface.Builder(getAssets(), font.asset);
        // For a font without a weight axis the settings string is empty, so only variable fonts
        // are set to a weight here.
        return builder.setFontVariationSettings(font.variationSettings(font.weightDefault)).build();
    }

    private void showMenu(View anchor, FontSpec font) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.rename);
        menu.getMenu().add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
        menu.setOnMenuItemClickListener(item -> {
            // Any item that is not rename is taken as delete; returning true marks the click as
            // handled.
            if (item.getItemId() == MENU_RENAME) rename(font); else confirmDelete(font);
            return true;
        });
        menu.show();
    }

    private void rename(FontSpec font) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(font.name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(input)
                .setPositiveButton(R.string.rename, (d, w) -> {
                    // The store trims the new name and ignores a blank or null one, so an empty
                    // field leaves the name as it was.
                    store.rename(font.id, input.getText().toString());
                    rebuild();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmDelete(FontSpec font) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_confirm, font.name))
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // The row only disappears through the rebuild that follows the store dropping
                    // the font.
                    store.removeCustom(font.id);
                    rebuild();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---- adding a font --------------------------------------------------

    private void pickFont() {
        // Any MIME type is offered; importFont decides whether the chosen file is a font and can
        // refuse it with a reason.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            startActivityForResult(intent, PICK_FONT);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the open-document request, the user gets a message instead of
            // the exception propagating.
            toast(getString(R.string.err_no_picker));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, a cancelled picker, or a result without a URI are ignored.
        if (requestCode != PICK_FONT || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri source = data.getData();
        toast(getString(R.string.adding_font));
        // The copy, checks and normalizing read the whole file, so they run off the main thread.
        new Thread(() -> {
            String message;
            try {
                // Returns the stored font or throws ImportException, whose reason importError
                // turns into text.
                FontSpec font = store.importFont(getContentResolver(), source);
                message = getString(R.string.add_done, font.name);
            } catch (FontStore.ImportException e) {
                message = importError(e);
            }
            // message is assigned in two branches and so is not effectively final; the lambda
            // needs this copy.
            String result = message;
            // Views may only be changed on the main thread, so the toast and the rebuild are
            // posted there.
            runOnUiThread(() -> {
                toast(result);
                rebuild();
            });
        }, "LockFonts-import").start();
    }

    private String importError(FontStore.ImportException e) {
        // Each known reason has its own message, and the duplicate message names the font already
        // stored; any other reason gets the I/O error text.
        switch (e.reason) {
            case FontStore.ImportException.TOO_BIG: return getString(R.string.err_too_big);
            case FontStore.ImportException.NOT_A_FONT: return getString(R.string.err_not_font);
            case FontStore.ImportException.WOFF: return getString(R.string.err_woff);
            case FontStore.ImportException.NO_DIGITS: return getString(R.string.err_no_digits);
            case FontStore.ImportException.DUPLICATE: return getString(R.string.err_duplicate, e.existing.name);
            default: return getString(R.string.err_io);
        }
    }

    // ---- view helpers ---------------------------------------------------

    private interface OnToggle {
        void toggled(boolean shown);
    }

    private Switch toggle(int label, boolean checked, OnToggle onToggle) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setChecked(checked);
        // The listener is set after setChecked, so building the switch with its stored state does
        // not call onToggle.
        toggle.setOnCheckedChangeListener((v, isChecked) -> onToggle.toggled(isChecked));
        return toggle;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(8));
        return row;
    }

    private TextView text(CharSequence value, float sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    private static LinearLayout.LayoutParams weighted() {
        // Zero width with weight 1 gives the view all the space left in the row, pushing the
        // switch and the menu button to the end.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private int dp(float value) {
        // Converts dp to pixels; at a density of 2.0, dp(16) gives 32 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
