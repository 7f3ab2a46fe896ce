/*
 * Base activity that registers two media pickers and turns either result into a
 * "NotificationFileImportPickerResult" local broadcast whose data maps "URIS" to a list of content
 * URIs. The multi picker runs an intent through StartActivityForResult and collects every ClipData
 * item, or the single data URI when no ClipData is attached. The single picker uses
 * PickVisualMedia and yields one URI or null. Subclasses start them through the two getters.
 * Results delivered through onActivityResult go to StoreManager first.
 */
package app.ui.dialogs;

import app.core.DebugLog;
import app.core.LocalBroadcaster;
import app.store.StoreManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Media picker activity.
 */
public abstract class MediaPickerActivity extends AppCompatActivity {
    /**
     * Registered in a field initializer so the launcher exists before the activity reaches
     * STARTED, which AndroidX requires of registerForActivityResult.
     */
    private final ActivityResultLauncher multiPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        final Intent resultData = result.getData();
                        if (resultData != null) {
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            // Several selections arrive as ClipData; a single one arrives only
                            // through getData, which is added as it is.
                            if (resultData.getClipData() != null) {
                                for (int i = 0; i < resultData.getClipData().getItemCount(); i++) {
                                    Uri uri = resultData.getClipData().getItemAt(i).getUri();
                                    uris.add(uri);
                                }
                            } else {
                                Uri uri = resultData.getData();
                                uris.add(uri);
                            }

                            // A ClipData with zero items leaves the list empty, and then nothing
                            // is broadcast.
                            if (!uris.isEmpty()) {
                                LocalBroadcaster.sendWithData(this,
                                        "NotificationFileImportPickerResult",
                                        new ClipUrisTable(this, uris));
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            }
    );

    private final ActivityResultLauncher singlePickerLauncher = this.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                // PickVisualMedia gives null when the user leaves without choosing; that case is
                // only logged.
                if (uri != null) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(uri);

                    LocalBroadcaster.sendWithData(this,
                            "NotificationFileImportPickerResult",
                            new PickedUriTable(this, uris));
                } else {
                    DebugLog.logDebugFormat("PhotoPicker",
                            "No media selected");
                }
            }
    );

    public ActivityResultLauncher getMultiPickerLauncher() {
        return multiPickerLauncher;
    }

    public ActivityResultLauncher getSinglePickerLauncher() {
        return singlePickerLauncher;
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // StoreManager gets the first look; only when it reports false does the result reach the
        // default handling.
        if (!StoreManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
