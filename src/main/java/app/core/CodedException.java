/*
 * Carries a user-facing message together with the source name and line where it was raised; both
 * are fixed at construction and only read back through the getters.
 */
package app.core;

/**
 * An error with the place it was raised: a source name and a line number, shown to the user as
 * "(fileName@line)".
 */
public class CodedException extends Exception {

    private final String fileName;
    private final int line;

    public CodedException(String message, String fileName, int line) {
        this(message, fileName, line, null);
    }

    public CodedException(String message, String fileName, int line, Throwable cause) {
        super(message, cause);
        this.fileName = fileName;
        this.line = line;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLine() {
        return line;
    }
}
