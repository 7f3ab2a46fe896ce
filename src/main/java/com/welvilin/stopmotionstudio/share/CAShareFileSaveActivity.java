/*
 * Saves a shared export file to a location the user picks through the system create-document
 * picker. onCreate moves the temporary file named by the "video file path" extra into the app's
 * external "save" folder and keeps its path and the "UTI" extra. onResume then opens the picker
 * with a MIME type chosen from that UTI. The picker callback copies the file into the chosen
 * document through saveToUri, deletes the local copy whatever the outcome, and finishes unless the
 * save failed. cleanOldFiles is a static sweep of the same folder that removes entries older than
 * a day.
 */
package com.welvilin.stopmotionstudio.share;

import app.core.FileManager;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.welvilin.stopmotionstudio.ui.CAAlertView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import analytics.AnalyticsTracker;

public class CAShareFileSaveActivity extends androidx.appcompat.app.AppCompatActivity {

    private String filePath;
    private String uti;
    /**
     * Set by the picker callback so that onResume, which runs again when the picker closes, does
     * not open a second picker.
     */
    private boolean resultReceived = false;

    private final ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        resultReceived = true;
        boolean keepActivityOpen = false;

        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null) {
                // A failed save leaves finishing to the error path in saveToUri, which hands
                // this::finish to the error alert; a cancelled pick or a missing URI finishes at
                // once.
                keepActivityOpen = !saveToUri(uri);
            }
        }

        // The local copy is removed on every outcome, including a cancelled pick, wherever
        // moveToSaveFolder left it.
        FileManager.getInstance().deleteFile(new File(filePath));

        if (!keepActivityOpen) {
            finish();
        }
    });

    public static void cleanOldFiles(Context context) {
        File directory = context.getExternalFilesDir("save");
        if (directory == null) return;
        File[] files = directory.listFiles();
        if (files == null) return;
        // Entries last modified more than 24 hours ago are deleted: 24*60*60*1000 = 86,400,000 ms
        // before now. moveToSaveFolder stamps moved files with the current time, so their age
        // counts from the move.
        long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (File file : files) {
            if (file.lastModified() < cutoff) {
                FileManager.getInstance().deleteRecursively(file);
            }
        }
    }

    /**
     * Maps the shared UTI to the MIME type given to the create-document intent; an unlisted UTI is
     * logged and yields an empty string.
     */
    private String mimeTypeForUti(String uti) {
        switch (uti) {
            case "application.pdf":
                return "application/pdf";
            case "public.mpeg-4":
                return "video/mp4";
            case "image.gif":
                return "image/gif";
            case "com.welvilin.stopmotion.all-images":
                return "application/zip";
            case "com.welvilin.stopmotion.archive":
                return "application/stopmotionstudiomobile";
            default:
                DebugLog.log("Unknown mime type.");
                return "";
        }
    }

    private static File getSaveDirectory(Context context) {
        File directory = context.getExternalFilesDir("save");
        if (directory == null) return null;
        // Returns null when external storage gives no folder or the folder cannot be created,
        // which makes moveToSaveFolder leave the file where it is.
        if (!directory.exists() && !directory.mkdirs()) return null;
        return directory;
    }

    /**
     * Returns the path the rest of the activity works with. That is the original path when no save
     * folder is available or the rename fails, and otherwise the new path in the save folder. When
     * the source does not exist, the destination path is returned without any move.
     */
    private String moveToSaveFolder(String sourcePath) {
        File saveDir = getSaveDirectory(this);
        if (saveDir == null) return sourcePath;

        File source = new File(sourcePath);
        File destination = new File(saveDir, source.getName());

        if (source.exists()) {
            // A file of the same name left from an earlier share is deleted first so the rename
            // can take its place.
            FileManager.getInstance().deleteFile(destination);
            if (!source.renameTo(destination)) {
                DebugLog.log("Could not move the file to the save folder.");
                return sourcePath;
            }
            destination.setLastModified(System.currentTimeMillis());
        }
        return destination.getPath();
    }

    private boolean saveToUri(Uri uri) {
        try {
            // Any failure from here on, including a null descriptor, goes to the outer catch,
            // which deletes the picked document and shows an error.
            ParcelFileDescriptor parcelFD = getContentResolver().openFileDescriptor(uri, "w");
            if (parcelFD == null) {
                throw new Exception("ParcelFileDescriptor is null.");
            }
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFD.getFileDescriptor());
            FileInputStream fileInputStream = new FileInputStream(filePath);
            FileManager.getInstance().copyStream(fileInputStream, fileOutputStream);
            fileOutputStream.close();
            parcelFD.close();

            try {
                switch (uti) {
                    case "application.pdf":
                    case "public.mpeg-4":
                    case "image.gif": {
                        if (uri.getPath() != null) {
                            // Only PDF, MP4 and GIF exports go to the media scanner, using the
                            // path part of the picked URI; errors here are logged and do not turn
                            // the save into a failure.
                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{new File(uri.getPath()).getAbsolutePath()}, null, (path, scannedUri) -> {
                                DebugLog.log("MediaScannerConnection onScanCompleted.");
                            });
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }

            Toast.makeText(this, String.format(Localizer.localize("File %@ was successfully saved."), ""), Toast.LENGTH_LONG).show();
            // Analytics.
            AnalyticsTracker.getInstance().logEvent("share_file_saved_successfully");
            // The picker callback also reaches finish after this returns true.
            finish();
            return true;
        } catch (Exception e) {
            try {
                // The document created by the picker is removed so a partial or empty file is not
                // left at the chosen location; a failure to delete is only logged.
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            } catch (Exception deleteException) {
                DebugLog.logException(deleteException);
            }
            String message = String.format(Localizer.localize("File %@ couldn't be saved."), "");
            AppUtils.showError(this, new Exception(message + e.getMessage()), "CAShareFileSaveActivity", 196, this::finish);
            return false;
        }
    }

    public void launchFilePicker() {
        String resolvedMime = mimeTypeForUti(uti);
        // The file's own name is offered as the default title in the picker.
        String fileName = new File(filePath).getName();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(resolvedMime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            pickerLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            // Without a picker the activity stays open behind the warning.
            AppUtils.showMessage(this, Localizer.localize("No file picker available."), CAAlertView.AlertViewType.CAAlertViewTypWarning);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not finish the activity, so the flow ends only through the
        // picker callback or the error path.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        String tempPath = intent.getStringExtra("video file path");
        String shareUti = intent.getStringExtra("UTI");

        filePath = moveToSaveFolder(tempPath);
        uti = shareUti;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultReceived) {
            launchFilePicker();
        }
    }
}
