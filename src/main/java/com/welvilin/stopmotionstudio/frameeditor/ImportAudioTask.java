/*
 * Imports audio from a Uri in the background and hands the resulting m4a file's Uri to a listener.
 * doInBackground calls importAudio, which names the output after the source's display name and
 * writes it to the import cache directory. When the inspector accepts the source format, the bytes
 * are copied as they are. Otherwise the source is encoded to AAC, and a PCM file is then made from
 * that result in the inspector's PCM directory. Failures are stored in the inherited error field
 * and give a null result. onPostExecute hands the result to notifyListener, and currentWorker
 * holds the running encoder or converter so onCancel can stop it.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import app.core.FileManager;
import app.core.Cancellable;
import app.core.DebugLog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.ui.dialogs.ImportTask;

import media.MediaMetadata;

import audio.AacEncoder;
import audio.AudioFileInspector;
import audio.PcmConverter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImportAudioTask extends ImportTask {
    private OnAudioImportedListener listener;

    public interface OnAudioImportedListener {
        void onImported(Uri url);
    }

    public ImportAudioTask(Activity activity){
        super(activity, "ImportAudioTask");
    }

    /**
     * The step currently running, either the encoder or the PCM converter, so onCancel can forward
     * a cancel to it.
     */
    private Cancellable currentWorker;

    @Override
    protected Object doInBackground(Object param) {
        Uri url = (Uri)param;
        return importAudio(url);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyListener((Uri) result);
    }

    protected Uri importAudio(Uri url) {
        try {
            // verify
            if (url == null) {
                error = new FileNotFoundException();
                return null;
            }

            Context context = getActivity();
            if (context == null)
            {
                return null;
            }

            // Get metadata.
            MediaMetadata mediaIDS = MediaMetadata.fromUri(context, url);
            if (mediaIDS == null)
            {
                error = new FileNotFoundException();
                return null;
            }

            // Falls back to the last path segment only for file: Uris. For other schemes, filename
            // stays null.
            String filename = mediaIDS.getName();
            if (filename == null)
            {
                // try get id from url.
                if ((url.getScheme() != null) && (url.getPath() != null)) {
                    if (url.getScheme().equals("file")) {
                        filename = (new File(url.getPath())).getName();
                    }
                }
            }

            if (filename != null)
            {
                // Keep only the last path segment of the name.
                filename = (new File(filename)).getName();
            }

            DebugLog.logf("Import [%s] audio at [%s] ", filename, url);
            String baseFilename = FileManager.removeExtension(filename);
            String targetFilename = String.format("%s.m4a", baseFilename);

            ParcelFileDescriptor parcelDescriptor = null;
            FileDescriptor fileDescriptor = null;

            try {
                File tempFile = new File(FileManager.getInstance().getCacheSubdirectory("import"), targetFilename);
                ContentResolver resolver = context.getContentResolver();
                // The read-only descriptor is used by the inspector and the encoder. The copy path
                // reopens the Uri as a stream instead.
                parcelDescriptor = resolver.openFileDescriptor(url, "r");

                if (parcelDescriptor == null) {
                    error = new FileNotFoundException();
                    return null;
                }
                fileDescriptor = parcelDescriptor.getFileDescriptor();

                // Check whether the audio can be copied as is.
                AudioFileInspector inspector = new AudioFileInspector();
                boolean isM4a = inspector.isSupportedFormat(fileDescriptor, filename);

                if (isM4a) {
                    InputStream inputStream = resolver.openInputStream(url);
                    FileOutputStream outputStream = new FileOutputStream(tempFile);

                    if (inputStream == null) {
                        error = new FileNotFoundException();
                        return null;
                    }

                    FileManager.getInstance().copyStream(inputStream, outputStream);
                    return Uri.fromFile(tempFile);
                } else {
                    // Cancellation is checked between steps, and onCancel also forwards to
                    // currentWorker to stop a step already in progress.
                    if (isCancelled()) {
                        return null;
                    }

                    // Convert to M4a valid audio format.
                    {
                        DebugLog.log("Start create aac m4a audio file.");
                        AacEncoder converter = new AacEncoder();
                        currentWorker = converter;
                        converter.encode(fileDescriptor, tempFile);
                    }
                    if (isCancelled()) {
                        return null;
                    }

                    // Generate the pcm audio file.
                    String pcmTargetFileName = String.format("%s.%s", baseFilename, "pcm");
                    // The PCM file is made from the new m4a rather than the source, and shares its
                    // base name.
                    File pcmTargetFile = new File((new AudioFileInspector()).getPcmDirectory(), pcmTargetFileName);

                    // step 2, convert to pcm
                    PcmConverter pcmConverter = new PcmConverter();
                    currentWorker = pcmConverter;
                    pcmConverter.convert(tempFile.getPath(), pcmTargetFile.getPath());

                    // A cancel during PCM conversion leaves the m4a file in place but returns
                    // null.
                    if (!isCancelled()) {
                        // Everything is fine.
                        return Uri.fromFile(tempFile);
                    }

                    return null;
                }
            }
            catch (Exception e) {
                error = e;
                return null;
            }
            finally {
                // Closes the descriptor on every exit from the inner try, including the early
                // returns and caught exceptions.
                if (parcelDescriptor != null)
                {
                    try {
                        parcelDescriptor.close();
                    }
                    catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Rethrows unchanged. Only Exceptions from the inner block are turned into error.
            throw ex;
        }
    }

    @Override
    public void onCancel() {
        if (currentWorker != null) {
            currentWorker.onCancel();
        }
        super.onCancel();
    }

    /**
     * Does nothing when the activity is gone. Otherwise it calls the listener only for a result
     * that is not cancelled, not null and has no error. An exception thrown by the listener is
     * stored in error before the base onPostExecute runs.
     */
    protected void notifyListener(Uri result) {
        // Verify
        if (getActivity() == null) {
            return;
        }

        // On Finish

        if (!isCancelled() && (result != null) && (error == null)) {
            try {
                if (listener != null) {
                    this.listener.onImported(result);
                }
            } catch (Exception e) {
                error = e;
            }
        }

        super.onPostExecute(result);
    }

    public void setListener(OnAudioImportedListener listener) {
        this.listener = listener;
    }
}
