/*
 * Serves bitmap files kept under a directory in the app's cache through content URIs, and lets the
 * app write bitmaps there. initialize must run first, because it sets the static authority and
 * canonical root that every other method relies on. saveBitmap and copyAssetToCache write files
 * under the root and turn them into content URIs through toUriWithQuery. The provider's query and
 * openFile map those URIs back to files through fileFromUri, which refuses any path outside the
 * root. Inserts, updates and deletes through the provider interface are refused.
 */
package com.nordafen.miwidgets.widgets;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.nordafen.miwidgets.R;
import com.nordafen.util.AppContext;
import com.nordafen.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class WidgetBitmapContentProvider extends ContentProvider {
    private static final Logger log = new Logger("WidgetBitmapContentProvider");
    /**
     * Set by initialize and used as the authority of every URI built here.
     */
    protected static String authority;
    /**
     * Canonical form of the root directory; every containment check and the URI encoding work
     * against this string.
     */
    protected static String rootPath;
    protected static File rootDir;
    public static final Uri baseUri = Uri.parse("");
    protected static final String[] defaultProjection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    protected static long maxBitmapBytes;
    /**
     * Zero until the first saveBitmap call measures it; after that the stored value is reused for
     * all later saves.
     */
    protected static float bitmapScale;

    /**
     * Returns the URI of the cached copy and copies the asset only when no file of that name
     * exists under the root yet, so an existing file is never refreshed. Returns null when the
     * copy fails.
     */
    protected static Uri copyAssetToCache(Context context, String filename) {
        File local = new File(rootDir, filename);
        if (local.exists()) {
            return toUri(context, local);
        }

        InputStream is = null;
        OutputStream os = null;
        // Copies the asset in chunks of 1024 bytes; read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];

        try {
            AssetManager assetManager = context.getAssets();
            is = assetManager.open(filename);
            local.createNewFile();
            os = new FileOutputStream(local);

            int readCount;
            while ((readCount = is.read(buffer)) != -1) {
                os.write(buffer, 0, readCount);
            }

            return toUri(context, local);
        } catch (IOException e) {
            // A partial copy is removed, so the next call copies the asset again.
            local.delete();
            return null;
        } finally {
            try { if (os != null) { os.flush(); os.close(); } } catch (IOException e) {}
            try { if (is != null) { is.close(); } } catch (IOException e) {}
        }
    }

    /**
     * Must run before any other method, because rootPath, rootDir and authority stay null until
     * this method sets them.
     */
    protected static void initialize(Context context, String authority, String relativeRoot) {
        log.debug("Initializing with authority: " + authority + ", root: " + relativeRoot);
        WidgetBitmapContentProvider.authority = authority;

        try {
            // relativeRoot is appended to the cache directory by string concatenation, so it needs
            // its own leading separator.
            File absoluteRoot = new File(context.getCacheDir() + relativeRoot);
            // Canonicalizing the root gives it the same form as the canonical file paths it is
            // later compared with.
            rootPath = absoluteRoot.getCanonicalPath();
            rootDir = new File(rootPath);
            rootDir.mkdirs();
        } catch (IOException e) {
            log.error("Failed to initialize, reason: " + e.getMessage());
            throw new IllegalArgumentException("Failed to resolve canonical path for root");
        }

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // The value is screen pixels times 4 times 1.25, rounded. A 1080 by 1920 display gives
        // 2,073,600 pixels, then 8,294,400 after multiplying by 4, then 10,368,000.
        maxBitmapBytes = Math.round(Math.floor(dm.widthPixels * dm.heightPixels * 4 * 1.25f));
    }

    public static Uri saveBitmap(Context context, Bitmap bitmap, String filename, Object cacheKey) throws IOException {
        // The scale starts at one dp in pixels. It is replaced by the measured value only when the
        // test image can be copied, shown through a RemoteViews layout, and yields a drawable.
        if (bitmapScale == 0) {
            bitmapScale = AppContext.dpToPx(1.0f);
            Uri test = copyAssetToCache(context, "bitmap_dpi_test.png");
            if (test != null) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_bitmap_dpi_test);
                RemoteViewsHolder h = new RemoteViewsHolder(remoteViews);
                // The image URI is set before apply so that the inflated ImageView loads the test
                // image.
                h.remoteViews.setImageViewUri(R.id.bitmap_dpi_test, test);
                h.apply(context);
                ImageView testView = (ImageView) h.getView().findViewById(R.id.bitmap_dpi_test);
                Drawable d = testView.getDrawable();
                if (d != null) {
                    // The scale is 100 divided by the drawable's intrinsic width. A width of 200
                    // gives 0.5, so saved bitmaps are halved in each dimension.
                    bitmapScale = 100.0f / d.getIntrinsicWidth();
                }
                h.release();
            }
            log.debug("Bitmap scaling set to " + bitmapScale + ", default " + AppContext.dpToPx(1.0f));
        }

        File file = new File(rootDir, filename);
        // Any old file is deleted first, so the write starts from nothing.
        file.delete();
        String dest = file.getCanonicalPath();
        log.debug("Saving bitmap to: " + dest);
        // Parent directories are created because filename may contain subdirectories.
        new File(dest).getParentFile().mkdirs();
        // With a scale of 0.5, a 300 by 120 bitmap is written as 150 by 60. At exactly 1.0 the
        // bitmap is written unchanged.
        if (bitmapScale != 1.0) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmapScale * bitmap.getWidth()),
                Math.round(bitmapScale * bitmap.getHeight()), true);
        }
        AppContext.writeBitmap(bitmap, dest);
        return toUriWithQuery(context,file, cacheKey);
    }

    /**
     * Resolves filename against the root. URIs built from the result still pass the containment
     * check in toUriWithQuery.
     */
    public static File getFile(String filename) {
        return new File(rootDir, filename);
    }
    
    public static Uri getUriForPath(Context context, String filename, Object cacheKey) {
        return toUriWithQuery(context, getFile(filename), cacheKey);
    }

    /**
     * Builds a content URI whose path is the encoded root followed by the file's path relative to
     * it. Throws IllegalArgumentException when the canonical file lies outside the root.
     */
    public static Uri toUriWithQuery(Context context, File file, Object cacheKey) {
        String filename;
        try {
            filename = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Applies the same containment rule as fileFromUri, so a URI built here resolves back
        // there to the same file.
        if (!(filename + File.separator).startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
            throw new IllegalArgumentException("Failed to find configured root that contains "
                    + filename + " (" + rootPath + ")");
        }

        // suffix is the file's path relative to the root, without a leading separator.
        String suffix = rootPath.endsWith("/") ?
            filename.substring(rootPath.length()) :
            filename.substring(rootPath.length() + 1);

        // Uri.encode turns every slash in the root into %2F, which makes the whole root a single
        // path segment, while the suffix keeps its slashes. fileFromUri relies on this by skipping
        // up to the second slash.
        String path = Uri.encode(rootPath) + "/" + Uri.encode(suffix, "/");

        final Uri.Builder builder = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority)
            .encodedPath(path);

        // The query changes only the URI text. fileFromUri reads the encoded path alone, so any
        // key maps to the same file.
        if (cacheKey != null) {
            builder.query(cacheKey.toString());
        }

        return builder.build();
    }

    public static Uri toUri(Context context, File file) {
        return toUriWithQuery(context, file, null);
    }

    /**
     * Reverses toUriWithQuery: it drops the root segment, decodes the rest and resolves it against
     * rootPath, never against the root text carried in the URI.
     */
    public static File fileFromUri(Context context, Uri uri) {
        String rawPath = uri.getEncodedPath();
        // Searching from index 1 passes over a leading slash and finds the slash that ends the
        // encoded root segment. For /%2Fdata%2Fbmp/a/b.png the decoded remainder is a/b.png.
        int secondDelimiter = rawPath.indexOf('/', 1);
        String decodedPath = Uri.decode(rawPath.substring(secondDelimiter + 1));

        final File file = new File(rootPath, decodedPath);
        File fileCanonFile;
        try {
            fileCanonFile = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Canonicalizing resolves ".." and symlinks first, so a path that climbs out of the root
        // is refused here. The trailing separator keeps out a sibling whose name starts with the
        // root's name.
        if (!(fileCanonFile.getPath() + File.separator).startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return fileCanonFile;
    }

    /**
     * Fills one row in column order. Unknown columns get null, so the row always has as many
     * values as the projection has columns.
     */
    private void addRow(MatrixCursor cursor, File file, String[] columns) {
        final MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                builder.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                builder.add(file.length());
            } else {
                builder.add(null);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = defaultProjection;
        }

        // Resolving through fileFromUri applies the root check before any file is touched.
        File f = fileFromUri(getContext(), uri);
        log.debug("Query file: " + f.getAbsolutePath() + ", for: " + uri.toString());

        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        // A directory yields one row per child, and a plain file yields a single row.
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                addRow(cursor, file, projection);
            }
        } else {
            addRow(cursor, f, projection);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same generic type, whatever the file holds.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Files are added only through the static methods; the provider interface refuses every
        // change.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The root check in fileFromUri runs before the mode is parsed or the file is opened.
        File file = fileFromUri(getContext(), uri);
        int fileMode = toOpenFlags(mode);
        log.debug("Opening file: " + file.getAbsolutePath() + ", for: " + uri.toString());
        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * Maps mode strings to ParcelFileDescriptor flags. Only w, wt and rwt truncate, wa appends, rw
     * keeps the existing contents, and every write mode creates the file.
     */
    private static int toOpenFlags (String desiredMode) {
        int fileMode;
        if ("r".equals(desiredMode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(desiredMode) || "wt".equals(desiredMode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(desiredMode)) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(desiredMode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(desiredMode)) {
            fileMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            // An unrecognized mode, including null, ends in IllegalArgumentException rather than
            // FileNotFoundException.
            throw new IllegalArgumentException("Invalid mode: " + desiredMode);
        }

        return fileMode;
    }
}
