package dev.dravirix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Helpers shared by the tests. */
final class TestSupport {
    private static final int CLIENT_UID = 10123;

    private TestSupport() {
    }

    /** Binder calls from here on come from a uid that belongs to the package. */
    static void callAs(Context context, String packageName) {
        shadowOf(context.getPackageManager()).setPackagesForUid(CLIENT_UID, packageName);
        ShadowBinder.setCallingUid(CLIENT_UID);
    }

    /** Waits for every live thread of that name, so that none acts after the step that set it off. */
    static void join(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) thread.join();
        }
    }

    /** A copy of one of the app's assets in the cache directory. */
    static File asset(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name.replace('/', '_'));
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Imports a copy of a built-in font as a custom font, as the app's add button does. */
    static FontSpec addCustom(FontStore store) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return store.importFont(context.getContentResolver(), Uri.fromFile(asset(context, "fonts/geist.ttf")));
    }

    /** A file in the cache directory with these bytes. */
    static File file(Context context, String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Every view of the type under root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
        }
        return found;
    }

    /** The texts of every text view under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** The row (a horizontal line of the list) that shows the text. */
    static ViewGroup rowOf(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (!view.getText().toString().equals(text)) continue;
            View row = view;
            while (!(row instanceof LinearLayout) || ((LinearLayout) row).getOrientation() != LinearLayout.HORIZONTAL) {
                row = (View) row.getParent();
            }
            return (ViewGroup) row;
        }
        throw new AssertionError("no row shows " + text);
    }
}
