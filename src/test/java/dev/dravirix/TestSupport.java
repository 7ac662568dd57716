package dev.dravirix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /** A copy of one of the app's assets in the cache directory. */
    static File asset(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name.replace('/', '_'));
        try (InputStream in = context.getAssets().open(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
