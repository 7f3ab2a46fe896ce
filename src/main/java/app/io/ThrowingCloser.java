/*
 * Rejects every object: close always throws IllegalArgumentException, whatever it is given.
 */
package app.io;

public abstract class ThrowingCloser {

    public static void close(Object object)  {
        throw new IllegalArgumentException() ;
    }
}
