/*
 * Resolves a path for a uri: file uris directly, any other uri through one content-resolver query.
 */
package app.io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The path of a file uri, or the display name of a content uri as the content provider reports it
 * (null when it reports none).
 */
class UriHelper {

    static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Only the display name column is requested, so it is column 0; any failure of the query
        // gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
