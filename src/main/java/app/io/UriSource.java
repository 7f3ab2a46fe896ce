/*
 * Base for path sources that carry an optional parent. fromUri returns a parentless
 * ContextUriSource.
 */
package app.io;

import android.content.Context;
import android.net.Uri;

public abstract class UriSource {


    private final UriSource parent;

    UriSource(UriSource source) {
        this.parent = source;
    }

    public static UriSource fromUri(Context context, Uri uri) {

        return new ContextUriSource(null, context, uri);
    }


    public abstract String getPath();



}
