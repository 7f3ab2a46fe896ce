/*
 * Resolves a path for a Uri through UriHelper with the stored Context. getPath repeats the lookup
 * on every call.
 */
package app.io;

import android.content.Context;
import android.net.Uri;

class ContextUriSource extends UriSource {


    private Context context;
    private Uri uri;


    ContextUriSource(UriSource parent, Context context, Uri uri) {
        super(parent);

        this.context = context;
        this.uri = uri;
    }

    @Override
    public String getPath() {
        return UriHelper.getPath(context, uri);
    }
}
