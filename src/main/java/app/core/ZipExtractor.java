package app.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class to extract the contents of a ZIP file represented by an InputStream.
 */
public class ZipExtractor implements Cancellable {

    /**
     * Set by onCancel and checked only after a file entry is fully written, so extraction stops at
     * a file boundary.
     */
    boolean cancelled = false;

    /**
     * Extracts the contents of a ZIP file from an InputStream to a specified destination directory.
     * Preserves the directory structure from the ZIP file.
     *
     * @param inputStream      The InputStream of the ZIP file data. Must not be null.
     * @param destinationPath The absolute path to the directory where the contents
     *                        should be extracted. The directory will be created if it
     *                        does not already exist. Must not be null or empty.
     * @param listener         An optional callback to listen for progress updates.
     * @throws IOException              If any I/O error occurs during the extraction process,
     *                                  such as reading from the input stream, creating directories,
     *                                  or writing output files.
     * @throws IllegalArgumentException If inputStream is null or destinationPath is null or empty.
     */
    public void extract(InputStream inputStream, String destinationPath, ProgressListener listener) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("InputStream cannot be null.");
        }
        if (destinationPath == null || destinationPath.isEmpty()) {
            throw new IllegalArgumentException("Destination folder cannot be null or empty.");
        }

        File destDir = new File(destinationPath); // Get File object from path
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) { // mkdirs creates parent directories as needed
                throw new IOException("Failed to create destination directory: " + destinationPath);
            }
        } else if (!destDir.isDirectory()) {
            throw new IOException("Destination path is not a directory: " + destinationPath);
        }

        // The canonical path resolves ".." and symbolic links, so the prefix check below compares
        // real locations.
        String destDirResolved = destDir.getCanonicalPath(); // Get canonical path for security check against path traversal

        // Taken as the total for the percentage, for example 500 of 2000 bytes gives 25.
        int bytesTotal = inputStream.available();
        byte[] buffer = new byte[1024]; // Buffer for reading and writing data
        int bytesExtracted = 0;
        float progress = 0;
        // Closing the ZipInputStream also closes the caller's inputStream.
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry zipEntry = zis.getNextEntry();

            while (zipEntry != null) {
                String entryName = zipEntry.getName();
                // Ignore the following files
                if (entryName.contains("__MACOSX")) {
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                // Resolve the entry name relative to the destination directory
                File newFile = new File(destDirResolved, entryName);

                // Security check: Prevent path traversal attacks
                // Ensures the resolved path is still inside the destination directory.
                String newFileResolved = newFile.getCanonicalPath();
                // The equals case allows an entry that names the destination itself. The appended
                // separator keeps "/out/dir" from accepting "/out/dir2/x".
                if (!newFileResolved.equals(destDirResolved)
                        && !newFileResolved.startsWith(destDirResolved + File.separator)) {
                    // SecurityException is unchecked, so callers catching only IOException do not
                    // catch it.
                    throw new SecurityException("Zip Path Traversal.");
                }

                if (zipEntry.isDirectory()) {
                    // If it's a directory entry, create the directory
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + newFile.getAbsolutePath());
                    }
                } else {
                    File parent = newFile.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory: " + parent.getAbsolutePath());
                    }
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        bytesExtracted += len;
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    zis.closeEntry();


                    // Progress is reported only for file entries, never for directories.
                    if (listener != null) {
                        if (bytesTotal > 100) {
                            progress = bytesExtracted / (float) bytesTotal * 100.0f;
                        } else {
                            // For small or unknown totals progress rises by 1 per file and wraps
                            // from 100 back to 1, for example the 100th file reports 1, so it
                            // shows activity rather than a percentage.
                            progress += 1;
                            if (progress >= 100) {
                                progress = 1;
                            }
                        }
                        listener.onProgress(progress);
                    }
                    // Cancellation is checked after each extracted file
                    if (cancelled)
                        break;
                }

                zipEntry = zis.getNextEntry();
            }

        }
    }

    @Override
    public void onCancel() {
        cancelled = true;
    }
}
