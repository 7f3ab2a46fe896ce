/*
 * Releases resources of several kinds through one entry point, using the first type check that
 * matches the object. Any throwable raised while releasing is rethrown unchanged, checked ones
 * included.
 */
package app.io;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;


import java.util.concurrent.ExecutorService;

public abstract class ResourceUtils {

    public static void closeQuietly(Object object){
        try {
            if (object instanceof AutoCloseable){
                ((AutoCloseable) object).close();
            } else if (object instanceof ExecutorService){
                ExecutorCloser.close((ExecutorService) object);
            } else if (object instanceof TypedArray){
                ((TypedArray) object).recycle();
            } else if (object instanceof MediaMetadataRetriever){
                ((MediaMetadataRetriever) object).release();
            } else if (object instanceof MediaDrm){
                ((MediaDrm) object).release();
            } else {
                // Unlisted types, and null, reach ThrowingCloser, which throws
                // IllegalArgumentException.
                ThrowingCloser.close(object);
            }
        } catch (Throwable throwable){
            // Written as a throw so the compiler sees this path end; sneakyThrow itself never
            // returns.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
