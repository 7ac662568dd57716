package dev.dravirix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * The channel from this app to the hooked targets. Exported, so every call is
 * gated on the calling package.
 */
public final class FontsProvider extends ContentProvider {

    static final String AUTHORITY = "dev.dravirix.fonts";
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static final String METHOD_LIST = "list";
    static final String METHOD_HELLO = "hello";
    static final String PATH_CUSTOM = "custom";

    /**
     * The same packages as HookEntry's scope.
     */
    static final List<String> CLIENTS = Arrays.asList(
            "com.bbk.theme", "com.android.systemui", "com.vivo.systemuiplugin");

    private FontStore store;

    @Override
    public boolean onCreate() {
        // The store is created lazily on first use, not here.
        return true;
    }

    /**
     * Synchronized because binder calls arrive on several threads.
     */
    private synchronized FontStore store() {
        if (store == null) store = new FontStore(getContext());
        return store;
    }

    /** The Uri a custom font is served from. */
    static Uri customUri(String id) {
        return CONTENT_URI.buildUpon().appendPath(PATH_CUSTOM).appendPath(id).build();
    }

    /** The allowed client package of the calling uid, or null. */
    private String allowedCaller() {
        int uid = Binder.getCallingUid();
        // This app's own uid is always allowed and is reported under its package name.
        if (uid == android.os.Process.myUid()) return "dev.dravirix";
        PackageManager pm = getContext() != null ? getContext().getPackageManager() : null;
        String[] packages = pm != null ? pm.getPackagesForUid(uid) : null;
        if (packages == null) return null;
        // First package of the calling uid that is an allowed client.
        for (String candidate : packages) if (CLIENTS.contains(candidate)) return candidate;
        return null;
    }

    // ---- binder RPC ----------------------------------------------------

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String caller = allowedCaller();
        // Callers outside the list get null, with no error.
        if (caller == null) return null;
        if (METHOD_HELLO.equals(method)) {
            // Only hello records the caller; list returns the same data without recording.
            store().markSeen(caller);
            return FontList.toBundle(store().shown());
        }
        if (METHOD_LIST.equals(method)) return FontList.toBundle(store().shown());
        return null;
    }

    /**
     * Hand over a custom font file by id. Only ids of stored custom fonts are
     * served, read only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (allowedCaller() == null) throw new SecurityException("not allowed");
        // Only exactly "r" is accepted; "rw" or "w" is refused.
        if (mode == null || !mode.equals("r")) throw new FileNotFoundException("read only");
        List<String> segments = uri.getPathSegments();
        // The path must be custom/<id>.
        if (segments.size() != 2 || !PATH_CUSTOM.equals(segments.get(0))) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // Bring older imports up to the current format before serving.
        store().normalizeCustoms();
        String id = segments.get(1);
        boolean listed = false;
        // The id must be in the stored list. A file merely present on disk, such as import.tmp, is
        // not served.
        for (FontSpec spec : store().customs()) if (spec.id.equals(id)) listed = true;
        File file = listed ? store().customFile(id) : null;
        if (file == null || !file.isFile()) throw new FileNotFoundException(id);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null; // binder only
    }

    // ---- read-only -----------------------------------------------------

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
