/*
 * Shares a rendered project file through the system chooser, picking the route by render format.
 * GIF and MP4 output is first published to shared media storage. On API 29 and up this is a
 * MediaStore insert plus a stream copy. Below that the file is copied into a public folder and the
 * media scanner is run, which needs storage permission. Other formats are copied into an
 * app-private folder and exposed through a FileProvider URI. Each successful route ends in
 * launchShareIntent, which reports success to the inherited callback; failures go to
 * callback.onError, and both are skipped when callback is null.
 */
package app.share;

import app.core.DebugLog;
import app.core.FileManager;
import app.core.Localizer;
import app.render.RenderFormat;
import app.project.Project;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import com.welvilin.stopmotionstudio.R;

public class MediaShareAction extends ShareTarget {

    /**
     * Request code passed to requestPermissions in checkStoragePermission so the activity's
     * permission result can be matched to this request.
     */
    static int REQUEST_CODE = 672;

    public MediaShareAction() {
        super("share", Localizer.translate("Share"), R.drawable.share, "video/*");
    }

    /**
     * Opens a chooser that streams the given URI, with the project name as subject and chooser
     * title; success is reported with the original file path, not the URI, right after the chooser
     * is started and before the user picks a target.
     */
    private void launchShareIntent(Context context, Project project, String sharType, Uri url, String a_path){
        androidx.core.app.ShareCompat.IntentBuilder share = new androidx.core.app.ShareCompat.IntentBuilder(context);
        share.setSubject(project.getName())
                .setChooserTitle(project.getName())
                .setStream(url)
                .setType(sharType)
                .startChooser();
        if (callback != null)
            callback.onSuccess(a_path);
    }

    /**
     * Copies the file at path into external_files under the app's files directory and shares it
     * through the app's FileProvider. The shared URI points at that folder plus the source file's
     * name, so it matches the copy only if copyFileToDirectory keeps that name.
     */
    private void copyToExternalFiles(Context context, Project project, String sharType, String path){
        File parentDirectory = new File(context.getFilesDir(), "external_files");
        // Copy the file to export directory.
        File exportPath = new File(path);
        File internalCopy = new File(parentDirectory, exportPath.getName());
        try {
            // mkdir also returns false when the folder already exists, the usual case after the
            // first share, so failure is only logged and the copy still runs.
            if (!parentDirectory.mkdir()) {
                DebugLog.logDebug("Error creating folder.");
            }

            // Delete old file.
            if (internalCopy.exists()) {
                // A failed delete is only logged; the copy below is still attempted.
                if (!internalCopy.delete()) {
                    DebugLog.logDebug("Error deleting old file.");
                }
            }

            FileManager.getInstance().copyFileToDirectory(path, parentDirectory.getAbsolutePath());
        }catch(Exception ex){
            // Any failure while preparing or copying ends the action here without a share intent.
            if (callback != null)
                callback.onError(ex);
            return;
        }
        // The authority must match the provider declared for the app; getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        Uri sharedUri = FileProvider.getUriForFile(context, "com.welvilin.stopmotionstudio.provider", internalCopy);
        // Launch the share intent.
        launchShareIntent(context, project, sharType, sharedUri, path);
    }

    /**
     * Publishes the file in shared storage and shares the resulting content URI. It creates a
     * MediaStore row in the collection for the type: images under Pictures for image/gif, or
     * videos under Movies for video/mp4, each in an app subfolder set through RELATIVE_PATH. It
     * then writes the bytes through a writable descriptor opened on that row.
     */
    private void saveToMediaStore(Context context, Project project, String sharType, String sourcePath){

        ContentValues values = null;
        Uri uri = null;

        // RELATIVE_PATH, OWNER_PACKAGE_NAME and VOLUME_EXTERNAL_PRIMARY exist only from API 29, so
        // older devices take the folder-and-scanner route.
        if (android.os.Build.VERSION.SDK_INT < 29){
            saveToLegacyStorage(context, project, sharType, sourcePath);
            return;
        }

        // Compute the path to store the file.
        if (sharType.compareTo("image/gif") == 0){
            values = new ContentValues();
            values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, "com.welvilin.stopmotionstudio");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, project.getName());
            values.put(MediaStore.Images.Media.TITLE, project.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, sharType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stop Motion Studio");
            // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000, e.g.
            // 12,345 ms becomes 12.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            uri = context.getContentResolver().insert(collection, values);
        }

        // Video rows also carry album and bucket values so galleries group the export under the
        // app's folder name.
        if (sharType.compareTo("video/mp4") == 0){
            values = new ContentValues();
            values.put(MediaStore.Video.Media.ALBUM, "Stop Motion Studio");
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Stop Motion Studio");
            values.put(MediaStore.Video.Media.BUCKET_ID, "Stop Motion Studio");
            values.put(MediaStore.Video.Media.ALBUM_ARTIST, "Stop Motion Studio");
            values.put(MediaStore.Video.Media.COMPOSER, "Stop Motion Studio");
            values.put("bucket_display_name","Stop Motion Studio");
            values.put("bucket_id","Stop Motion Studio");
            values.put(MediaStore.Video.Media.OWNER_PACKAGE_NAME, "com.welvilin.stopmotionstudio");
            values.put(MediaStore.Video.Media.DISPLAY_NAME, project.getName());
            values.put(MediaStore.Video.Media.ALBUM, "Stop Motion Studio");
            values.put(MediaStore.Video.Media.TITLE, project.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, sharType);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Stop Motion Studio");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            uri = context.getContentResolver().insert(collection, values);
        }

        File path = new File(sourcePath);
        ParcelFileDescriptor fileDescriptor = null;

        // Copy the file into the media store entry.
        try {
            // uri stays null when the insert fails or the type is neither image/gif nor video/mp4,
            // since only those two branches create a row; that case is reported as an error.
            if (uri == null){
                throw new Exception("No media URL.CAShareServiceProviderShare-240");
            }
            // Mode "w" opens the new row's content for writing; a null descriptor becomes an
            // exception so one catch reports every failure.
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");
            if (fileDescriptor == null){
                throw new Exception("Can't open file. CAShareServiceProviderShare-247");
            }

            FileOutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor());
            FileInputStream in = new FileInputStream(path);
            FileManager.getInstance().copyStream(in, out);
        }catch(Exception ex){
            if (callback != null)
                callback.onError(ex);
            return;
        }finally {
            // Closes the descriptor on both success and error; a failed close is only logged.
            if (fileDescriptor != null){
                try{
                    fileDescriptor.close();
                }catch(IOException ex){
                    DebugLog.logErrorFormat(ex.toString());
                }
            }
        }

        // Launch the share intent.
        values.clear();
        // values is reused: after clear it holds only IS_PENDING = 0, and the update marks the row
        // as finished before its URI is shared.
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
        launchShareIntent(context, project, sharType, uri, sourcePath);
    }

    /**
     * Route for devices below API 29. It needs WRITE_EXTERNAL_STORAGE. When that permission is
     * missing, checkStoragePermission starts the request, and this call reports a localized error
     * at once instead of waiting for the answer.
     */
    private void saveToLegacyStorage(Context context, Project project, String sharType, String sourcePath){
        // Get the movie path.
        if (checkStoragePermission(context)){
            String exportDir = null;
            File pathEx = new File(sourcePath);
            // Videos go to the public Movies folder and GIFs to Pictures, each into an app
            // subfolder, keeping the source file name.
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
            if (sharType.compareTo("image/gif") == 0) {
                exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            }
            File parentDirectory = new File(exportDir, "Stop Motion Studio");
            // Copy the file to export directory.
            File exportPath = new File(parentDirectory, pathEx.getName());
            try {
                // mkdirs returns false when the folder already exists, so failure is only logged.
                if (!parentDirectory.mkdirs()) {
                    DebugLog.logDebug("Error creating folder.");
                }
                // Only an IOException from the copy is caught here, and it is reported with the
                // photo-library access message.
                FileManager.getInstance().copyFileToDirectory(sourcePath, exportPath.getParent());
            }catch(IOException ex){
                // Permission error.
                if (callback != null)
                    callback.onError(new Exception(Localizer.translateMessage("The app needs access to your photo library to import or export photos and movies.")));
                return;
            }
            // Add to media library.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[] {exportPath.getAbsolutePath()},
                    new String[] {sharType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // The scanner adds the copied file to the media library and calls back
                        // with its content URI. Sharing starts only from this callback, so on this
                        // route success is reported after launch has already returned.
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            DebugLog.logDebugFormat("MediaScannerConnection onScanCompleted. %s", uri);
                            // A null URI means the scan produced no media entry; nothing is shared
                            // and an error is reported.
                            if (uri == null){
                                if (callback != null)
                                    callback.onError(new Exception(Localizer.translateMessage("Error: The MediaScanner did not provide an URL. CAShareServiceProviderShare-172")));
                                return;
                            }
                            launchShareIntent(context, project, sharType, uri, sourcePath);
                        }
                    });
        }else{
            if (callback != null)
                callback.onError(new Exception(Localizer.translateMessage("The app needs access to your photo library to import or export photos and movies.")));
        }
    }

    @Override
    public void launch(Context context, Project project, RenderFormat format, String path) {
        if (format.getIdentifier().compareTo("image.gif") == 0){
            saveToMediaStore(context, project,"image/gif", path);
            return;
        }
        if (format.getIdentifier().compareTo("public.mpeg-4") == 0){
            saveToMediaStore(context, project,"video/mp4", path);
            return;
        }

        // All other formats
        String sharType = "*/*";

        if (format.getIdentifier().compareTo("com.welvilin.stopmotion.all-images") == 0)
            sharType = "application/zip";

        if (format.getIdentifier().compareTo("com.welvilin.stopmotion.archive") == 0)
            sharType = "application/stopmotionstudiomobile";

        if (format.getIdentifier().compareTo("application.pdf") == 0)
            sharType = "application/pdf";

        copyToExternalFiles(context, project, sharType, path);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it starts the
     * system permission request and returns false immediately.
     */
    public boolean checkStoragePermission(Context context)
    {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            DebugLog.logDebug("Permission is granted");
            return true;
        } else {
            DebugLog.logDebug("Permission is revoked");
            // context must be an Activity here; any other context throws ClassCastException when
            // permission is missing.
            ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            return false;
        }
    }
}
