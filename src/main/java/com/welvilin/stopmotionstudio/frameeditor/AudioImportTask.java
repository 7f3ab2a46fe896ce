/*
 * Copies or converts an audio file named by a URI into an m4a file in the "import" cache
 * subdirectory, on the background side of ImportTask. doInBackground passes the URI to
 * importAudio, which returns a file URI, or null with error set. onPostExecute hands that result
 * to deliverResult, which calls the listener only when the task was not cancelled, the URI is
 * non-null and no error is recorded. activeTask holds whichever transcoder or decoder is running,
 * so onCancel can stop it.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.ui.dialogs.ImportTask;

import app.core.Cancellable;
import app.core.DebugLog;
import app.core.FileManager;
import app.io.UriSource;

import audio.AudioDecoder;
import audio.AudioFileHelper;
import audio.AudioTranscoder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AudioImportTask extends ImportTask {

    private Cancellable activeTask;
    private AudioImportListener listener;

    public AudioImportTask(Activity activity) {
        super(activity, "ImportAudioTask");
    }

    /**
     * Any exception thrown inside the try is stored in error and the method returns null; the
     * early checks set error themselves, except a missing activity, which returns null with no
     * error.
     */
    protected Uri importAudio(Uri uri) {
        if (uri == null) {
            error = new FileNotFoundException();
            return null;
        }

        Context activity = (Context) activityRef.get();
        if (activity == null) return null;

        UriSource source = UriSource.fromUri(activity, uri);
        if (source == null) {
            error = new FileNotFoundException();
            return null;
        }

        String fileName = source.getPath();
        // Only "file" URIs get this fallback; for other schemes without a source path, fileName
        // stays null.
        if (fileName == null) {
            if (uri.getScheme() != null && uri.getPath() != null && uri.getScheme().equals("file")) {
                // Fallback for file URLs.
                File file = new File(uri.getPath());
                fileName = file.getName();
            }
        }

        DebugLog.logDebugFormat("Import [%s] audio at [%s] ", fileName, uri);

        String baseName = FileManager.getBaseName(fileName);
        if (baseName != null) {
            // Keep only the last name component so the files stay in the cache folders.
            baseName = new File(baseName).getName();
        }
        // A base name of "clip" gives the target "clip.m4a"; if baseName is null, String.format
        // produces "null.m4a".
        String target = String.format("%s.m4a", baseName);

        ParcelFileDescriptor fileDescriptor = null;
        try {
            File to = new File(FileManager.getInstance().getCacheSubdirectory("import"), target);
            ContentResolver resolver = activity.getContentResolver();
            // The descriptor is opened read-only and is closed in the finally block on every path,
            // including the early returns.
            fileDescriptor = resolver.openFileDescriptor(uri, "r");
            if (fileDescriptor == null) {
                error = new FileNotFoundException();
                return null;
            }

            FileDescriptor fd = fileDescriptor.getFileDescriptor();

            AudioFileHelper helper = new AudioFileHelper();
            // This check chooses between a plain byte copy and transcoding, so only files it
            // accepts skip the transcoder.
            boolean isM4a = helper.isValidAudioFile(fd, fileName);

            if (isM4a) {
                InputStream in = resolver.openInputStream(uri);
                FileOutputStream out = new FileOutputStream(to);
                if (in == null) {
                    error = new FileNotFoundException();
                    return null;
                }
                FileManager.getInstance().copyStream(in, out);
                return Uri.fromFile(to);
            } else {
                // Cancellation is checked before and after each long step, so a task cancelled
                // mid-step returns null even if that step finished.
                if (this.isCancelled()) return null;
                DebugLog.logDebug("Start create aac m4a audio file.");
                AudioTranscoder transcoder = new AudioTranscoder();
                // Assigned before the call so that onCancel during transcoding reaches the
                // transcoder.
                activeTask = transcoder;

                transcoder.transcodeDescriptor(fd, to);

                if (this.isCancelled()) return null;
                // A base name of "clip" gives "clip.pcm" in the helper's cache path; it is decoded
                // from the new m4a, so it must come after transcoding.
                String cacheFileName = String.format("%s.%s", baseName, "pcm");
                File cacheFile = new File(new AudioFileHelper().getCachePath(), cacheFileName);

                AudioDecoder decoder = new AudioDecoder();
                activeTask = decoder;

                decoder.decodeToPcm(to.getPath(), cacheFile.getPath());
                if (this.isCancelled()) return null;
                return Uri.fromFile(to);
            }
        } catch (Exception exception) {
            error = exception;
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception exception) {
                    DebugLog.logException(exception);
                }
            }
        }
        return null;
    }

    @Override
    public void onCancel() {
        // Stops the running transcoder or decoder first, then the base task's own cancellation.
        if (activeTask != null) activeTask.onCancel();
        super.onCancel();
    }

    /**
     * An exception thrown by the listener is stored in error before super.onPostExecute runs, so
     * the base class sees it; if the activity is gone, the base is never called.
     */
    protected void deliverResult(Uri target) {
        if (activityRef.get() == null) return;

        if (!isCancelled() && target != null && error == null) {
            try {
                if (listener != null) listener.onAudioImported(target);
            } catch (Exception exception) {
                error = exception;
            }
        }

        super.onPostExecute(target);
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnAudioConvertedListener(AudioImportListener listener) {
        this.listener = listener;
    }

    public interface AudioImportListener {
        void onAudioImported(Uri file);
    }

    @Override
    protected Object doInBackground(Object data) {
        return importAudio((Uri) data);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Uri) result);
    }
}
