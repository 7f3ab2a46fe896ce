/*
 * Provides static file-name helpers and a lazily created singleton that does file, asset, bitmap
 * and dictionary I/O through an Android Context. The context must be set through init or
 * setContext before any instance method that reaches storage, assets or resources. Asset lookups
 * go through getAssetList, which walks the asset tree once and keeps the result, and findAssetPath
 * resolves names against it for the bitmap, dictionary and cache-copy loaders. The scaled bitmap
 * loaders share a two-pass decode: bounds first, then calculateInSampleSize, then the real decode.
 * Thumbnails made by createThumbnail stay in an LRU map keyed by path and size, which
 * getCachedThumbnail reads.
 */
package app.core;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import data.DictionarySerializer;
import data.PropertyMap;

import app.project.ProjectStore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileManager {
    /**
     * Created on the first getInstance call and never replaced, so every caller shares one
     * context, asset list and thumbnail cache.
     */
    private static FileManager instance;
    /**
     * Relative paths of every asset file, filled by the first successful getAssetList call and
     * reused afterwards; null until then.
     */
    private List assetList;
    /**
     * Set only through setContext or init; the cache, asset and resource methods dereference it
     * without a null check.
     */
    private Context context;
    /**
     * Holds at most 64 bitmaps, because LruCache counts each entry as 1 unless sizeOf is
     * overridden; the least recently used entry is evicted first.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<>(64);

    protected FileManager() {
    }

    private File getCacheDirectory() {
        return this.context.getCacheDir();
    }

    public static String getBaseName(String str) {
        return removeExtension(getFileName(str));
    }

    /**
     * Adds up only the regular files directly inside f, so nested folders add nothing. Returns -1
     * when f is missing or is not a folder, and 0 when the listing fails.
     */
    public static long getDirectorySize(File f) {
        long length;
        if (!f.exists() || !f.isDirectory()) {
            return -1;
        }
        long fileSize = 0;
        File[] files = f.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isFile()) {
                length = fileSize + file.length();
            } else {
                length = fileSize;
            }
            fileSize = length;
        }
        return fileSize;
    }

    public static long getAvailableSpace(File file) {
        try {
            // StatFs reads the file system that holds the parent folder, so the file itself need
            // not exist yet. A path with no parent, or any other error, ends in the catch and
            // yields -1.
            return new StatFs(file.getParent()).getAvailableBytes();
        } catch (Exception e) {
            DebugLog.logException(e);
            return -1;
        }
    }

    /**
     * Lazy creation with no locking, so the first call should happen on one thread, such as app
     * start.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public static String getExtension(String str) {
        if (str == null) {
            return null;
        }
        // Example: "a.tar.gz" gives "gz", while "dir.v2/file" gives "" because its only dot comes
        // before the last separator.
        int findExtensionIndex = findExtensionIndex(str);
        return findExtensionIndex == -1 ? "" : str.substring(findExtensionIndex + 1);
    }

    public static int findExtensionIndex(String str) {
        if (str == null) {
            return -1;
        }
        // 46 is the char code of '.'; a dot found before the last '/' or '\\' belongs to a folder
        // name, so it is not treated as an extension.
        int lastIndexOf = str.lastIndexOf(46);
        if (findLastSeparatorIndex(str) > lastIndexOf) {
            return -1;
        }
        return lastIndexOf;
    }

    public static String removeExtension(String str) {
        if (str == null) {
            return null;
        }
        int findExtensionIndex = findExtensionIndex(str);
        // Only the final extension goes, so "a.tar.gz" becomes "a.tar"; a name with no extension
        // comes back unchanged.
        return findExtensionIndex == -1 ? str : str.substring(0, findExtensionIndex);
    }

    public static int findLastSeparatorIndex(String str) {
        if (str == null) {
            return -1;
        }
        // Takes the later of '/' (47) and '\\' (92), so mixed separators work; with neither
        // present the result is -1.
        return Math.max(str.lastIndexOf(47), str.lastIndexOf(92));
    }

    public static String getFileName(String str) {
        if (str == null) {
            return null;
        }
        // With no separator the index is -1 and the substring starts at 0, so the whole string
        // comes back; "a/b\\c.png" gives "c.png".
        return str.substring(findLastSeparatorIndex(str) + 1);
    }

    public static String getMimeType(Context context2, Uri uri) {
        String type = context2.getContentResolver().getType(uri);
        // Prefers the type the content resolver reports. If that is null, it guesses from the
        // extension in the URI path, and it stays null when the URI has no path either.
        return type == null ? uri.getPath() != null ? getMimeTypeFromPath(uri.getPath()) : type : type;
    }

    public static String getMimeTypeFromPath(String str) {
        // The extension is lowercased before the lookup, so "PHOTO.JPG" resolves like "photo.jpg";
        // a path with no extension looks up "".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(str).toLowerCase());
    }

    /**
     * Keeps the UTF-8 byte length within maxBytes by cutting characters from the middle until the
     * text fits in maxBytes - 3, then putting "..." in the middle. Example: a 300-byte ASCII name
     * with maxBytes 255 is cut to 252 characters, and the three dots bring it to 255.
     */
    private static void truncateToBytes(StringBuilder sb, int maxBytes) {
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            int targetLength = maxBytes - 3;
            while (bytes.length > targetLength) {
                // Deleting one char at a time from the middle keeps the start and the end of the
                // name, which usually carry the readable prefix and the suffix.
                sb.deleteCharAt(sb.length() / 2);
                bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            }
            sb.insert(sb.length() / 2, "...");
        }
    }

    private static boolean isValidFileNameChar(char c) {
        // Control characters 0 to 31 are rejected, as is 127 further down.
        if (c >= 0 && c <= 31) {
            return false;
        }
        if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.EMOTICONS) {
            return false;
        }
        switch (c) {
            case '\"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '\\':
            case '|':
            case 127:
            case '>':
            case '?':
                return false;
            default:
                return true;
        }
    }

    public static String sanitizeFileName(String filename) {
        String validName;
        // Empty input and the special names "." and ".." would name no file or a folder reference,
        // so they become the fixed name "(invalid)".
        if (TextUtils.isEmpty(filename)) {
            return "(invalid)";
        }
        if (".".equals(filename) || "..".equals(filename)) {
            return "(invalid)";
        }
        try {
            // Round-trips the text through UTF-8; if that throws, the input is used as it is and
            // the error is only logged.
            validName = new String(filename.getBytes("UTF-8"), "UTF-8");
            DebugLog.logDebug(validName);
        } catch (Exception e) {
            validName = filename;
            DebugLog.logException(e);
        }
        // Builds the result char by char, replacing each char that isValidFileNameChar rejects
        // with '_'. Example: "a:b?c" becomes "a_b_c".
        StringBuilder sb = new StringBuilder(validName.length());
        for (int i = 0; i < validName.length(); i++) {
            char charAt = validName.charAt(i);
            if (isValidFileNameChar(charAt)) {
                sb.append(charAt);
            } else {
                sb.append('_');
            }
        }
        // 255 bytes is the usual limit for one file name, so long names are shortened in the
        // middle.
        truncateToBytes(sb, 255);
        return sb.toString();
    }

    /**
     * Walks the asset tree depth first and adds each leaf as a '/'-joined path relative to the
     * asset root.
     */
    private void listAssetFilesRecursive(AssetManager assetManager, String str, List<String> list) throws IOException {
        String[] list2 = assetManager.list(str);
        if (list2 != null && list2.length != 0) {
            for (String str2 : list2) {
                // At the root the path is "", so child names get no leading slash; deeper down
                // they are prefixed with their folder path.
                if (!str.isEmpty()) {
                    str2 = str + "/" + str2;
                }
                if (isAssetDirectory(assetManager, str2)) {
                    listAssetFilesRecursive(assetManager, str2, list);
                } else {
                    list.add(str2);
                }
            }
        }
    }

    /**
     * AssetManager.list returns the children of a folder and nothing for a file, so any path with
     * at least one child counts as a folder. An empty asset folder is therefore treated as a file
     * and ends up in the list.
     */
    private static boolean isAssetDirectory(AssetManager assetManager, String str) {
        try {
            String[] list = assetManager.list(str);
            if (list == null || list.length <= 0) {
                return false;
            }
            return true;
        } catch (IOException unused) {
            return false;
        }
    }

    /**
     * Returns just the file name of the first candidate that does not exist, or null when numbers
     * up to 998 are all taken.
     */
    public String getUniqueFileName(String str) {
        File file = new File(str);
        String baseName = getBaseName(str);
        String parent = file.getParent();
        String extension = getExtension(str);
        int i = 0;
        int i2 = 0;
        // Looks for a trailing "(n)" on the base name so numbering carries on from it. Example:
        // "clip(2).png" gives the base "clip" and a start number of 2.
        while (true) {
            if (i2 >= 999) {
                break;
            }
            String format = String.format(Locale.US, "(%d)", new Object[]{Integer.valueOf(i2)});
            if (baseName.endsWith(format)) {
                baseName = baseName.replace(format, "");
                i = i2;
                break;
            }
            i2++;
        }
        for (int i3 = i; i3 < 999; i3++) {
            String candidate;
            // Number 0 means the path as given, so a free original name is returned unchanged.
            if (i3 == 0) {
                candidate = str;
            } else {
                // Example: for "/p/clip(2).png", if the file exists, the loop tries
                // "/p/clip(3).png" next.
                candidate = new File(parent, String.format(Locale.US, "%s(%d).%s", new Object[]{baseName, Integer.valueOf(i3), extension})) + "";
            }
            if (!new File(candidate).exists()) {
                return getFileName(candidate);
            }
        }
        return null;
    }

    /**
     * Picks the prefix from the start of the MIME type; audio is checked last, and a type matching
     * none of the three gives null. No extension is added, so "image/png" gives "image_" plus a
     * UUID.
     */
    public static String createMediaFileName(String str) {
        String str2 = null;
        if (str.startsWith("image")) {
            str2 = String.format("image_%s", new Object[]{AppUtils.generateUuid()});
        }
        if (str.startsWith("video")) {
            str2 = String.format("video_%s", new Object[]{AppUtils.generateUuid()});
        }
        return str.startsWith("audio") ? String.format("audio_%s", new Object[]{AppUtils.generateUuid()}) : str2;
    }

    private Bitmap decodeAssetBitmap(String assetName, SizeD size) {
        // The name is resolved through the asset list, so a bare file name can match a file in any
        // asset folder.
        String assetPath = this.findAssetPath(assetName);
        if (assetPath == null) {
            DebugLog.logDebugFormat("File not found: %s", assetName);
            return null;
        }
        AssetManager assetManager = context.getAssets();
        try {
            InputStream is = assetManager.open(assetPath);
            try {
                // With no positive target size, the whole image is decoded at full resolution.
                if (size == null || !size.isPositive()) {
                    return BitmapFactory.decodeStream(is, null, null);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This pass reads only the header into options.outWidth and outHeight and
                    // returns no bitmap.
                    BitmapFactory.decodeStream(is, null, options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        DebugLog.logDebug("Asset has invalid dimensions: " + assetPath);
                        return null;
                    } else {
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = calculateInSampleSize(options, (int) size.getWidth(), (int) size.getHeight());
                        // The bounds pass has consumed the first stream, so the asset is opened
                        // again for the real decode; both streams are closed in their finally
                        // blocks.
                        InputStream isFresh = assetManager.open(assetPath);
                        try {
                            return BitmapFactory.decodeStream(isFresh, null, options);
                        } finally {
                            if (isFresh != null) {
                                isFresh.close();
                            }
                        }
                    }
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException ex) {
            DebugLog.logDebugFormat("Failed to load bitmap asset: " + assetPath, new Object[]{ex});
            return null;
        }
    }

    /**
     * Returns the integer downscale factor needed so both sides fit the requested box. Example: a
     * 4000x3000 image into 1000x1000 gives max(ceil(3), ceil(4)) = 4, and an image already inside
     * the box gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        if (height <= reqHeight && width <= reqWidth) {
            return 1;
        }
        int r0 = Math.max((int) Math.ceil((double) height / reqHeight), (int) Math.ceil((double) width / reqWidth));
        if (r0 < 1) {
            r0 = 1;
        }
        return r0;
    }

    /**
     * Scales by the larger of the two ratios so the scaled source covers both target sides, then
     * crops around the anchor and clamps the crop inside the bitmap. Example: 400x300 to 100x100
     * gives scale 1/3, a 300x300 source at x=50, y=0. When the size already matches, the same
     * bitmap is returned, not a copy. The rounded crop is stretched to exactly newW x newH, so a
     * 1x1 source asked for 1280x720 gives 1280x720, not 1280x1280.
     */
    public static Bitmap cropCenter(Bitmap original, int newW, int newH, float anchorX, float anchorY) {
        if (anchorX < 0.0f || anchorX > 1.0f || anchorY < 0.0f || anchorY > 1.0f) {
            throw new IllegalArgumentException("horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive.");
        }
        int width = original.getWidth();
        int height = original.getHeight();
        if (newW == width && newH == height) {
            return original;
        }
        Matrix m = new Matrix();
        float scale = Math.max(((float) newW) / ((float) width), ((float) newH) / ((float) height));
        int srcW = Math.round(((float) newW) / scale);
        int srcH = Math.round(((float) newH) / scale);
        m.setScale(((float) newW) / srcW, ((float) newH) / srcH);
        // The crop's left edge is width * anchorX - srcW / 2, limited to at most width - srcW and
        // at least 0. Example: 400x300 to 100x100 with anchorX 0 gives -150, which is clamped to
        // 0.
        return Bitmap.createBitmap(original, Math.max(Math.min((int) ((((float) width) * anchorX) - (srcW / 2)), width - srcW), 0), Math.max(Math.min((int) ((((float) height) * anchorY) - (srcH / 2)), height - srcH), 0), srcW, srcH, m, true);
    }

    public static Bitmap extractThumbnail(Bitmap original, int newW, int newH) {
        // Anchors at the middle on both axes; the result covers the full target size.
        return cropCenter(original, newW, newH, 0.5f, 0.5f);
    }

    public Bitmap loadAssetBitmap(String str, SizeD size) {
        // A name with an extension is loaded as it is; only bare names go through the fallbacks
        // below.
        if (!getExtension(str).isEmpty()) {
            return decodeAssetBitmap(str, size);
        }
        Locale locale = Locale.US;
        // Tries "@2x.png" first, then ".png", then ".jpg", and returns the first that decodes;
        // null if none exists.
        Bitmap bitmap = decodeAssetBitmap(String.format(locale, "%s@2x.png", new Object[]{str}), size);
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap bitmap2 = decodeAssetBitmap(String.format(locale, "%s.png", new Object[]{str}), size);
        return bitmap2 != null ? bitmap2 : decodeAssetBitmap(String.format(locale, "%s.jpg", new Object[]{str}), size);
    }

    public Bitmap loadBitmapFromFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public Bitmap loadScaledBitmapFromPath(String str, SizeD newSize) {
        // A missing file gives null before any decode is attempted.
        if (!new File(str).exists()) {
            return null;
        }
        // A null size means full resolution; unlike loadResourceBitmap, the size is not checked
        // for being positive.
        if (newSize == null) {
            return BitmapFactory.decodeFile(str);
        }
        int newWidth = (int) newSize.getWidth();
        int newHeight = (int) newSize.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        // The sample size is an integer divisor, so the result is about the requested size or
        // larger, not an exact fit.
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(str, options);
    }

    public Bitmap loadBitmapFromPath(String str) {
        return BitmapFactory.decodeFile(str);
    }

    public Bitmap loadScaledBitmapFromFile(String str, SizeD sizeD) {
        return loadScaledBitmapFromPath(str, sizeD);
    }

    /**
     * i is a resource id; a null or non-positive size falls back to a 500x500 bound.
     */
    public Bitmap loadResourceBitmap(int i, SizeD sizeD) {
        if (sizeD == null || !sizeD.isPositive()) {
            DebugLog.logDebug("Size is not valid. Using default size.");
            sizeD = new SizeD(500.0, 500.0);
        }
        int width = (int) sizeD.getWidth();
        int height = (int) sizeD.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.context.getResources(), i, options);
        int calculateInSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // ARGB_8888 asks for four bytes per pixel, so alpha and full color depth are kept.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = calculateInSampleSize;
        return BitmapFactory.decodeResource(this.context.getResources(), i, options);
    }

    public Bitmap loadUriBitmap(Context context2, Uri uri, SizeD sizeD) throws IOException {
        // A null size decodes the whole stream at full resolution.
        InputStream openInputStream = context2.getContentResolver().openInputStream(uri);
        if (sizeD == null) {
            return BitmapFactory.decodeStream(openInputStream);
        }
        int width = (int) sizeD.getWidth();
        int height = (int) sizeD.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(openInputStream, null, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        if (openInputStream != null) {
            openInputStream.close();
        }
        // The bounds pass consumed the first stream, so the URI is opened again for the real
        // decode.
        InputStream openInputStream2 = context2.getContentResolver().openInputStream(uri);
        Bitmap decodeStream = BitmapFactory.decodeStream(openInputStream2, null, options);
        if (openInputStream2 != null) {
            openInputStream2.close();
        }
        return decodeStream;
    }

    public File getCacheSubdirectory(String str) {
        File cacheDirectory = getCacheDirectory();
        File file = new File(cacheDirectory.getPath(), str);
        // The mkdirs result is ignored, so the returned folder may still be missing if creation
        // failed.
        file.mkdirs();
        return file;
    }

    /**
     * Returns false only when the warning dialog is shown, that is when the project root has under
     * 500 MiB usable. Once shown, a flag is stored and later calls skip the check unless z is
     * true. Any exception counts as enough space.
     */
    public static boolean checkStorageSpace(Context context, boolean z) {
        try {
            // usable bytes / 1024 / 1024 is whole MiB, rounded down; e.g. 524287999 bytes gives
            // 499 and triggers the warning.
            if ((!PreferenceStore.getInstance().getBoolean("isStorageWarningShown") || z) && new File(ProjectStore.getInstance().getRootPath()).getUsableSpace() / 1024 / 1024 < 500) {
                PreferenceStore.getInstance().putBoolean("isStorageWarningShown", true);
                CAAlertView alertViewConfig = new CAAlertView(context);
                alertViewConfig.setType(CAAlertView.AlertViewType.CAAlertViewTypeCaution);
                alertViewConfig.setMessage(Localizer.localize("There is almost no space left on this device. You cannot record new media until you free some space."));
                alertViewConfig.setTitle(Localizer.localize("Storage Nearly Full"));
                // The OK button only dismisses the dialog; the caller gets false and should stop
                // recording.
                alertViewConfig.setPositiveButton(Localizer.localize("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertViewConfig.show();
                return false;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        return true;
    }

    /**
     * Returns null when the name is not in the asset list, or when reading, parsing or the cast to
     * PropertyMap fails; errors are only logged.
     */
    public PropertyMap loadDictionaryAsset(String assetName) {
        String assetPath = this.findAssetPath(assetName);
        if (assetPath == null) {
            DebugLog.logDebugFormat("File not found: %s", assetName);
            return null;
        }
        try {
            InputStream is = context.getAssets().open(assetPath);
            PropertyMap root;
            try {
                root = (PropertyMap) DictionarySerializer.readFromStream(is);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            return root;
        } catch (Exception e) {
            DebugLog.logException(e);
            return null;
        }
    }

    /**
     * A missing file gives null, but a file that cannot be read or parsed raises a CodedException
     * carrying the original message.
     */
    public PropertyMap loadDictionaryFile(File file) throws CodedException {
        File dictionaryFile = new File(file.getPath());
        if (!dictionaryFile.exists()) {
            return null;
        }
        try {
            return (PropertyMap) DictionarySerializer.readFromFile(dictionaryFile);
        } catch (Exception e) {
            DebugLog.logException(e);
            throw new CodedException(e.getMessage(), "CAFileManager", 387);
        }
    }

    /**
     * Errors, including a result that is not a PropertyMap, are logged and give null.
     */
    public PropertyMap loadDictionaryResource(int i) {
        InputStream openRawResource = this.context.getResources().openRawResource(i);
        try {
            return (PropertyMap) DictionarySerializer.readFromStream(openRawResource);
        } catch (Exception e) {
            DebugLog.logException(e);
            return null;
        }
    }

    public File getFilesDirectory() {
        return this.context.getFilesDir();
    }

    public File getDirectory(String str, int i) {
        return this.context.getDir(str, i);
    }

    /**
     * Falls back to a "Download" folder on external storage when the app has no external cache,
     * and to the internal cache when external storage is not mounted either.
     */
    public File getExternalCacheDirectory() {
        File externalCacheDir = this.context.getExternalCacheDir();
        if (externalCacheDir == null) {
            externalCacheDir = new File(Environment.getExternalStorageDirectory(), "Download");
            if (!isExternalStorageAvailable()) {
                DebugLog.logDebug("External storage not available.");
                externalCacheDir = null;
            }
        }
        return externalCacheDir == null ? this.context.getCacheDir() : externalCacheDir;
    }

    public File getExternalFilesDirectory(String str) {
        File externalFilesDir = this.context.getExternalFilesDir(str);
        // mkdirs also returns false when the folder already exists, so this log line shows up for
        // existing folders too.
        if (!externalFilesDir.mkdirs()) {
            DebugLog.logDebugFormat("Directory not created: %s", new Object[]{externalFilesDir});
        }
        return externalFilesDir;
    }

    public File copyAssetToCache(String filename) {
        String assetFile = findAssetPath(filename);
        if (assetFile == null) {
            DebugLog.logDebugFormat("File not found: %s", filename);
            return null;
        }
        // The copy keeps the asset's relative path under the cache folder, so "a/b.png" lands in
        // cache/a/b.png and overwrites any earlier copy.
        File outFile = new File(this.context.getCacheDir(), assetFile);
        outFile.getParentFile().mkdirs();
        try {
            InputStream is = this.context.getAssets().open(assetFile);
            try {
                OutputStream out = new FileOutputStream(outFile);
                try {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // read returns -1 only at end of stream; each chunk writes exactly the
                        // bytes read.
                        int rawLen = is.read(buffer);
                        if (rawLen == -1) break;
                        out.write(buffer, 0, rawLen);
                    }
                } finally {
                    out.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            return outFile;
        } catch (IOException ex) {
            DebugLog.logDebugFormat("Unable to copy asset to file: %s", assetFile);
            return null;
        }
    }

    /**
     * Resolves a font name to a bundled font under "fonts" in this order: fixed aliases, exact
     * .ttf, exact .otf, family-name containment, then a fuzzy match, and finally the default
     * typeface.
     */
    public Typeface findTypeface(String font) {
        String typeface = "Foglihten";
        String typeface2 = "Typewriter";
        String font2 = font;
        if (font2.contains("AcademyEngravedLet")) {
            font2 = typeface;
        }
        if (font2.contains("AmericanTypewriter")) {
            font2 = typeface2;
        }
        AssetManager assetManager = this.context.getAssets();
        List<String> assetList2 = listAssetDirectory("fonts");
        Locale locale = Locale.US;
        String ret = String.format(locale, "%s.ttf", new Object[]{font2});
        if (assetList2.contains(ret)) {
            return Typeface.createFromAsset(assetManager, "fonts/" + ret);
        }
        String ret2 = String.format(locale, "%s.otf", new Object[]{font2});
        if (assetList2.contains(ret2)) {
            return Typeface.createFromAsset(assetManager, "fonts/" + ret2);
        }
        // Matches when the requested name contains the file's base name, compared with and without
        // spaces and ignoring case; e.g. "Open SansBold" matches "OpenSans.ttf" after the spaces
        // are removed.
        for (String filename : assetList2) {
            String family = getBaseName(filename);
            if (!family.isEmpty() && font2.toLowerCase().contains(family.toLowerCase())) {
                return Typeface.createFromAsset(assetManager, "fonts/" + filename);
            }
            String family2 = family.replace(" ", "");
            if (!family2.isEmpty() && font2.toLowerCase().contains(family2.toLowerCase())) {
                return Typeface.createFromAsset(assetManager, "fonts/" + filename);
            }
        }
        // Last resort: compares the first five characters of each family with the first five of
        // the request and accepts an edit distance under 2.
        for (String filename2 : assetList2) {
            String family3 = getBaseName(filename2);
            if (!family3.isEmpty()) {
                if (family3.length() > 5) {
                    family3 = family3.substring(0, 5);
                }
                // font2 is cut once and stays cut for the rest of the loop; e.g. "Helvetica"
                // becomes "Helve" and matches a file "Helvet.ttf" at distance 0.
                if (font2.length() > 5) {
                    font2 = font2.substring(0, 5);
                }
                int levenshteinDistance = AppUtils.levenshteinDistance(family3.toLowerCase(), font2.toLowerCase());
                DebugLog.logDebugFormat("%s %s %d", new Object[]{family3, font2, Integer.valueOf(levenshteinDistance)});
                if (levenshteinDistance < 2) {
                    return Typeface.createFromAsset(assetManager, "fonts/" + filename2);
                }
            }
        }
        return Typeface.create(Typeface.DEFAULT, 0);
    }

    public File getSharedDirectory() {
        File filesDirectory = getFilesDirectory();
        File file = new File(filesDirectory.getPath(), "shared");
        file.mkdirs();
        return file;
    }

    public String makeSafeName(String original) {
        // Dots and '@' become "__dot__" and "__at__" before sanitizing, so no extension survives;
        // "my.clip@2" becomes "my__dot__clip__at__2". '%' is then replaced with '_'.
        return sanitizeFileName(original.trim().replace(".", "__dot__").replace("@", "__at__")).replace("%", "_");
    }

    public String readRawResourceAsString(int resId) {
        try {
            InputStream inputStream = this.context.getResources().openRawResource(resId);
            try {
                // Uses the platform default charset; readLine strips line endings and each line
                // gets "\n" back, including the last one.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder out = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    out.append(line);
                    out.append("\n");
                }
                String out2 = out.toString();
                reader.close();
                return out2;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            return null;
        }
    }

    /**
     * deleteRecursively removes the folders themselves, not only their contents, so
     * prepareDirectories is needed afterwards to recreate "import", "undocache" and "shared".
     */
    public void clearCacheFolders() {
        deleteRecursively(getInstance().getCacheDirectory());
        deleteRecursively(getInstance().getExternalCacheDirectory());
        DebugLog.logDebug("Clear external_files folder.");
        deleteRecursively(new File(this.context.getFilesDir(), "external_files"));
    }

    /**
     * The state must be "mounted" and the app's external files folder must resolve; otherwise
     * storage counts as unavailable.
     */
    public boolean isExternalStorageAvailable() {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        }
        return this.context.getExternalFilesDir("tmp") != null;
    }

    public void deleteCacheFile(String str) {
        File cacheDirectory = getCacheDirectory();
        File file = new File(cacheDirectory.getPath(), str);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Copies in 1 KiB chunks and closes both streams at the end, so callers must not use them
     * again.
     */
    public void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[1024];
        while (true) {
            int read = inputStream.read(bArr);
            if (read != -1) {
                outputStream.write(bArr, 0, read);
            } else {
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                return;
            }
        }
    }

    public boolean renameFile(String str, String str2) {
        return new File(str).renameTo(new File(str2));
    }

    public void copyFileToDirectory(String sourcePath, String targetDir) throws IOException {
        File src = new File(sourcePath);
        File dst = new File(targetDir, src.getName());
        // Copying a file onto itself would truncate it while reading, so the same absolute path is
        // a logged no-op.
        if (src.getAbsolutePath().compareTo(dst.getAbsolutePath()) == 0) {
            DebugLog.logDebug("Src and dst are the same!");
            return;
        }
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // An existing target file is overwritten.
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    public void setContext(Context context2) {
        this.context = context2;
    }

    /**
     * Called once by the app start with the application context; ContextHolder gets it too.
     */
    public void init(Context context2) {
        setContext(context2);
        ContextHolder.getInstance().setContext(context2);
    }

    /**
     * Creates the working folders: the cache's "import" and "undocache" and the shared folder.
     */
    public void prepareDirectories() {
        getCacheSubdirectory("import");
        getCacheSubdirectory("undocache");
        getSharedDirectory();
    }

    /**
     * Moves the contents of folder src into dst (created when missing); src is left empty.
     */
    public void moveProject(String src, String dst) throws IOException {
        new File(dst).mkdirs();
        File[] files = new File(src).listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + src);
        }
        for (File file : files) {
            // Renames run one entry at a time; if one fails, the entries moved before it are
            // already in dst when the IOException is thrown.
            if (!renameFile(file.getPath(), new File(dst, file.getName()).getPath())) {
                throw new IOException("Cannot move " + file.getName());
            }
        }
    }

    /**
     * Same name for the same clip path; the hash keeps clips of equal names in other folders apart.
     */
    public static String cacheName(String path) {
        return sanitizeFileName(getBaseName(path)) + "_" + Integer.toHexString(path.hashCode());
    }

    public Bitmap getCachedThumbnail(String path, SizeD size) {
        // The key joins path, width and height exactly as createThumbnail builds it, so a lookup
        // hits only for the same path and the same SizeD values; returns null when the bitmap is
        // absent or has been evicted.
        return thumbnailCache.get(path + "@" + size.getWidth() + "x" + size.getHeight());
    }

    /**
     * Loads the image scaled to size and keeps it for getCachedThumbnail. Null when the file is missing.
     */
    public Bitmap createThumbnail(String path, SizeD size) {
        Bitmap bitmap = loadScaledBitmapFromPath(path, size);
        if (bitmap != null) {
            thumbnailCache.put(path + "@" + size.getWidth() + "x" + size.getHeight(), bitmap);
        }
        return bitmap;
    }

    public void copyFile(File src, File dst) throws IOException {
        // The same-path check stops a file from being truncated while it is the source; an
        // existing dst is overwritten.
        if (src.getAbsolutePath().compareTo(dst.getAbsolutePath()) == 0) {
            DebugLog.logDebug("Src and dst are the same!");
            return;
        }
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                in.close();
                out.flush();
                out.close();
                return;
            }
        }
    }

    public void copyFilesInDirectory(String sourceDir, String targetDir) throws IOException {
        File sourceFile = new File(sourceDir);
        File targetFile = new File(targetDir);
        // The target is created even when the source is missing, so callers always get the folder.
        targetFile.mkdirs();
        if (!sourceFile.exists()) {
            return;
        }
        File[] list = sourceFile.listFiles();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            // Only files at the top level are copied; subfolders and their contents are skipped.
            if (!list[i].isDirectory()) {
                copyFileToDirectory(list[i].getPath(), targetDir);
            }
        }
    }

    /**
     * If the bitmap's size differs from size, a center-cropped and scaled copy is written instead,
     * and that copy is recycled afterwards while the caller's bitmap is left alone. JPEG quality
     * is scale * 100, so 0.85 gives 85.
     */
    public void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, SizeD size, double scale, float density, File file) {
        FileOutputStream out;
        Bitmap b = bitmap;
        File f = file;
        Exception e = null;
        boolean isCreate = false;
        boolean isSuccess = false;
        try {
            out = new FileOutputStream(f);
            if (!size.equalsSize(new SizeD((double) b.getWidth(), (double) b.getHeight()))) {
                DebugLog.logDebugFormat("extractThumbnail from [%d - %d] to [%d - %d]", new Object[]{Integer.valueOf(b.getWidth()), Integer.valueOf(b.getHeight()), Integer.valueOf((int) size.getWidth()), Integer.valueOf((int) size.getHeight())});
                b = extractThumbnail(b, (int) size.getWidth(), (int) size.getHeight());
                isCreate = true;
            }
            boolean isSuccess2 = b.compress(format, (int) (scale * 100.0d), out);
            isSuccess = isSuccess2;
            out.flush();
            out.close();
            DebugLog.logDebugFormat("Image successful written: [%s]", new Object[]{f.getPath()});
        } catch (Exception e2) {
            e = e2;
            DebugLog.logException(e);
        } finally {
            if (b != null && isCreate) {
                b.recycle();
            }
        }
        // Failures are rethrown unchecked: the caught exception itself, or a CodedException when
        // compress returned false without throwing.
        if (!isSuccess || e != null) {
            if (e != null) {
                throw sneakyThrow(e);
            }
            throw sneakyThrow(new CodedException("Error writing bitmap. Please check space on device.", "CAFileManager", 586));
        }
    }

    public void createFolder(String pathName) {
        File directory = new File(pathName);
        // mkdirs also returns false when the folder already exists, which is logged here as an
        // error.
        if (!directory.mkdirs()) {
            DebugLog.logDebug("Error create folder.");
            return;
        }
        DebugLog.logDebugFormat("Folder created:[%s]", new Object[]{directory.getPath()});
    }

    public void saveBitmapToPath(Bitmap bitmap, Bitmap.CompressFormat format, SizeD size, double scale, float density, String str) {
        saveBitmap(bitmap, format, size, scale, density, new File(str));
    }

    public void saveBitmapAsJpeg(Bitmap bitmap, SizeD size, double scale, float density, String str) {
        saveBitmapToPath(bitmap, Bitmap.CompressFormat.JPEG, size, scale, density, str);
    }

    /**
     * A null map throws before any output stream is opened. On success the stream is handed to
     * commit; on any failure onWriteFinished gets the stream, which may still be null, and the
     * exception is rethrown.
     */
    public void saveDictionary(PropertyMap propertyMap, String str) throws Exception {
        File file = new File(str);
        BackupFileWriter bfw = new BackupFileWriter(file);
        FileOutputStream fileOutputStream = null;
        try {
            if (propertyMap == null) {
                throw new Exception("The dictionary is null.");
            }
            fileOutputStream = bfw.openOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8");
            writer.write(propertyMap.serialize());
            writer.close();
            bfw.commit(fileOutputStream);
            DebugLog.logDebugFormat("Dictionary successful written: [%s]", new Object[]{file.getPath()});
        } catch (Exception e) {
            bfw.onWriteFinished(fileOutputStream);
            throw e;
        }
    }

    /**
     * Deletes only top-level files whose names contain str, with no recursion. Returns false only
     * when the path is not a folder; failed deletions are logged, but the result stays true.
     */
    public boolean deleteFilesContaining(File file, String str) {
        if (!file.isDirectory()) {
            DebugLog.logDebug("Path is not a folder.");
            return false;
        }
        File[] files = file.listFiles();
        for (File file2 : files) {
            if (file2.getName().contains(str)) {
                boolean deleted = file2.delete();
                if (!deleted) {
                    DebugLog.logDebugFormat("Can't delete file %s", new Object[]{file2.getName()});
                }
            }
        }
        return true;
    }

    public List listFilesContaining(File file, String str) {
        String[] listedFiles = file.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.contains(str);
            }
        });
        // A failed listing gives an empty list; otherwise the list is a fixed-size view of the
        // array, so adding or removing entries throws.
        return listedFiles == null ? new ArrayList() : Arrays.asList(listedFiles);
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty folder.
     * Always returns true, whatever the individual deletions did.
     */
    public boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                File child2 = child;
                deleteRecursively(child2);
            }
        }
        file.delete();
        return true;
    }

    public boolean deleteFile(File file) {
        try {
            // Refuses folders, so deletePath or deleteRecursively is needed for them.
            if (file.isDirectory()) {
                DebugLog.logDebug("Path is a folder.");
                return false;
            }
            return file.delete();
        } catch (Exception e) {
            DebugLog.logDebugFormat("tag", new Object[]{e.getMessage()});
            return false;
        }
    }

    public boolean deletePath(String str) {
        return deleteRecursively(new File(str));
    }

    public boolean fileExists(String str) {
        return new File(str).exists();
    }

    /**
     * Tries an exact relative path first, then the first asset whose last path segment equals the
     * name ignoring case; e.g. "Logo.PNG" resolves to "images/logo.png". Null when nothing
     * matches.
     */
    public String findAssetPath(String name) {
        List<String> assetList2 = getAssetList();
        if (assetList2 != null) {
            if (name != null) {
                if (assetList2.contains(name)) {
                    return name;
                }
                String nameLc = name.toLowerCase(Locale.US);
                for (String str : assetList2) {
                    int lastIndexOf = str.lastIndexOf(47);
                    String filename = lastIndexOf >= 0 ? str.substring(lastIndexOf + 1) : str;
                    if (filename.equalsIgnoreCase(nameLc)) {
                        return str;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Walks the asset tree only on the first call; the list is then reused. A failed walk throws
     * and is not cached, so the next call tries again.
     */
    public List getAssetList() {
        if (this.assetList != null) {
            return this.assetList;
        }
        AssetManager assetManager = context.getAssets();
        ArrayList<String> outList = new ArrayList<>();
        try {
            listAssetFilesRecursive(assetManager, "", outList);
            this.assetList = outList;
            return outList;
        } catch (IOException ex) {
            throw new RuntimeException("Failed to read assets", ex);
        }
    }

    /**
     * Lists only the direct entries of one asset folder, by bare name without the folder prefix,
     * which is why findTypeface prepends "fonts/".
     */
    public List listAssetDirectory(String directory) {
        try {
            String[] filenames = context.getAssets().list(directory);
            if (filenames != null) {
                return Arrays.asList(filenames);
            }
            return new ArrayList<>();
        } catch (IOException e) {
            DebugLog.logException(e);
            return new ArrayList<>();
        }
    }

    // Throws the given exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception propagates as it is.
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }
}
