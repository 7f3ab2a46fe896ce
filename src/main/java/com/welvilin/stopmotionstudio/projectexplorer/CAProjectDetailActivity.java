/*
 * Shows and manages one project, taken as a MovieRecord from SessionStore under "CAProject". A
 * missing record cancels the activity. A record without a path counts as new and opens the frame
 * editor straight away. When the editor returns, onActivityResult finishes if the path is still
 * null and otherwise refreshes. updateViews fills the screen in three independent try blocks and
 * starts a background size task, which onStop cancels. Edit, delete and rename are blocked by
 * checkLockedAlert while the project is locked; lock and unlock use PasscodeView dialogs. Share,
 * play and duplicate each host a ShareView in a dialog with a different ExportFormat. Each popover
 * menu keeps its anchor button selected until the popover is dismissed.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvilin.stopmotionstudio.R;
import analytics.AnalyticsTracker;
import com.welvilin.stopmotionstudio.passcode.PasscodeView;
import com.welvilin.stopmotionstudio.project.ContentInitializer;
import com.welvilin.stopmotionstudio.project.MovieRecord;
import com.welvilin.stopmotionstudio.export.ExportFormat;
import com.welvilin.stopmotionstudio.export.ExportFormatSource;
import com.welvilin.stopmotionstudio.frameeditor.CAFrameEditorActivity;
import com.welvilin.stopmotionstudio.frameeditor.CAPreviewView;
import com.welvilin.stopmotionstudio.frameeditor.imageproducer.ImageProducerType;
import app.core.PreferenceStore;
import app.core.DebugLog;
import app.core.DeviceInfo;
import app.core.WordMasker;
import app.core.SessionStore;
import app.core.FileManager;
import app.core.Localizer;
import app.core.AppUtils;
import com.welvilin.stopmotionstudio.share.DuplicateShare;
import com.welvilin.stopmotionstudio.share.ProjectShare;
import com.welvilin.stopmotionstudio.share.ShareView;
import com.welvilin.stopmotionstudio.ui.AlertView;
import com.popover.library.view.Popover;

import java.util.Date;
import java.util.List;

/**
 * Detail screen for the project that SessionStore holds under "CAProject". It shows thumbnail, title,
 * date, duration, frame count, lock state and size. It drives edit, share, play, delete,
 * duplicate, rename and lock.
 */
public class CAProjectDetailActivity extends AppCompatActivity {

    /**
     * Shared by every handler. It is null only when the session store had no project, and in that
     * case the activity finishes at once.
     */
    private MovieRecord project;
    /**
     * The latest size task, kept so onStop can cancel it; null when none is running.
     */
    private AsyncTask sizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setContentView(R.layout.activity_caproject_detail);

        // Get data
        this.project = (MovieRecord) SessionStore.getInstance().get("CAProject");

        // A record is required; without one the caller receives RESULT_CANCELED.
        if (this.project == null) {
            // Project not available... Back to last screen.
            DebugLog.log("No project data found in intend.");
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }

        // Check if project is new
        else if (this.project.getPath() == null) {
            // New project. Start camera view.
            Intent i = new Intent(this, CAFrameEditorActivity.class);
            // Request code 193 is used for the editor, but onActivityResult ignores request and
            // result codes and decides only from the project's state.
            startActivityForResult(i, 193);
        }
        else {
            // Update views
            updateViews();
        }


    }

    // ! Update views.
    private void updateViews() {
        // Set data.
        try {
            // The first block covers thumbnail, title and date; if one of them throws, the later
            // blocks still run.
            ImageView thumb = (ImageView) findViewById(R.id.caprojectdetail_thumbimage);
            thumb.setImageBitmap(this.project.createImage(ImageProducerType.ImageProducerTypeFrame, null));

            TextView titleLabel = (TextView) findViewById(R.id.caprojectdetail_titlelabel);
            // The same truncated title fills both the label and the activity title.
            String title = AppUtils.truncate(this.project.getTitle(), 100);
            titleLabel.setText(title);
            setTitle(title);

            Date date = this.project.getCreationDate();
            TextView createdLabel = (TextView) findViewById(R.id.caprojectdetail_createdlabel);
            createdLabel.setText(AppUtils.formatDate(date));
        } catch (Exception ex) {
            DebugLog.logException(ex);
            AnalyticsTracker.getInstance().reportError("CAProjectDetail", ex);
        }

            // A separate block, so a failure reading frame data leaves the thumbnail, title and
            // date already set.
            try {
            // Set duration label.
            int numberOfFrames = this.project.getFrameData().getFrames().size();
            // The cast makes this a floating-point division: 30 frames at 12 fps give 2.5 seconds
            // instead of 2.
            String time = AppUtils.formatDuration((double) numberOfFrames / this.project.getFramesPerSecond());
            TextView durationLabel = (TextView) findViewById(R.id.caprojectdetail_durationlabel);
            durationLabel.setText(time);

            // Set frames label.
            TextView framesLabel = (TextView) findViewById(R.id.caprojectdetail_frameslabel);
            framesLabel.setText("" + numberOfFrames);
        } catch (Exception ex) {
            DebugLog.logException(ex);
            AnalyticsTracker.getInstance().reportError("CAProjectDetail", ex);
        }

        try {
            // Upade locked state for project
            if (this.project.isLocked()) {
                // INVISIBLE rather than GONE keeps the lock button's space in the layout, so
                // nothing shifts when the lock state changes.
                findViewById(R.id.caprojectdetail_lockbtn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.caprojectdetail_lockbtn).setVisibility(View.INVISIBLE);
            }

            // Start size request
            ProjectSizeTask task = new ProjectSizeTask();
            // Every updateViews call (after editing, renaming or returning from the editor) starts
            // a fresh task and overwrites sizeTask, so onStop cancels only the most recent one.
            sizeTask = task.execute();
        } catch (Exception ex) {
            DebugLog.logException(ex);
            AnalyticsTracker.getInstance().reportError("CAProjectDetail", ex);
        }
    }

    /**
     * View will stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.sizeTask != null) {
            try {
                // cancel(true) may interrupt the background size computation. Any exception from
                // cancelling is ignored, because the task is dropped either way.
                this.sizeTask.cancel(true);
            }
            catch (Exception ignore) {}
        }

        this.sizeTask = null;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Capture image from camera lived. Back here.
        // Check if change on project has been made.
        DebugLog.log("Back from capture.");
        // The editor may have created or changed the project in the shared record. A path that is
        // still null means nothing was saved for a new project, so the screen closes back to the
        // list.
        if (this.project == null) {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
        else if (this.project.getPath() == null) {
            // No changes. Back to project list.
            this.finish();
        }
        else {
            // Refreshing also starts a new size task, because the project's files may have
            // changed.
            updateViews();
        }
    }

    // ! Called on the edit button is clicked.
    public void onClickEditButton(View view) {

        // Check locked state
        if (checkLockedAlert()) return;

        // Go to edit screen.
        Intent i = new Intent(this, CAFrameEditorActivity.class);
        // The editor gets the project identifier rather than the record, so it must look the
        // project up itself.
        i.putExtra("CAProject", this.project.getIdentifier());
        startActivityForResult(i, 193);
    }

    // ! Called on the share button is clicked.
    public void onClickShareButton(final View button) {
        // Show share popover
        ExportFormatSource source = new ExportFormatSource();
        final List<ExportFormat> list = source.getFormats();

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.caprojectdetail_rootview);

        // The popover height is 51 dp per export format, for example 4 formats give 204 dp, and
        // its width comes from getPopoverWidth.
        ExportMenu menu = new ExportMenu(this);
        menu.formats = list;
        menu.setupView();
        menu.setContentSizeForViewInPopover(new Point(getPopoverWidth(225),
                DeviceInfo.dpToPx(51) * list.size()));
        menu.showPopoverFromRect(layout, Popover.getFrameForView(button),2,true);
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {}
            @Override
            public void popoverDidShow(Popover popover) {}
            @Override
            public void popoverDidDismiss(Popover popover) {
                // Undoes the setSelected(true) at the end of this method, so the button is
                // highlighted exactly while its popover is open.
                button.setSelected(false);
            }
            @Override
            public void popoverWillDismiss(Popover popover) {}
        });

        menu.setProjectExportMenuListener(new ExportMenu.ExportMenuListener() {
            @Override
            public void onExportFormatSelected(ExportFormat format) {
                showExportDialog(format);
            }
        });

        button.setSelected(true);
    }

    // ! Show export dialog
    private void showExportDialog(ExportFormat format) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // This form of ShareView takes the chosen format and the project, without the
        // share-strategy object that play and duplicate pass.
        final ShareView shareView = new ShareView(this,null,format,this.project);
        builder.setView(shareView);
        // Cancelling the dialog, for example with Back, also stops the work of the share view.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shareView.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // Outside touches no longer close the export dialog once it is showing; Back still cancels
        // it through the listener above.
        dialog.setCanceledOnTouchOutside(false);

        shareView.setShareViewListener(new ShareView.ShareViewListener() {
            @Override
            public void onShareFinished() {
                dialog.dismiss();
            }
        });

        AnalyticsTracker.getInstance().logEvent("share");
    }
    // ! Called on the play button is clicked.
    public void onClickPlayButton(View view) {
        // Play builds an mp4 format labelled HD 720 whose output goes to the cache subdirectory
        // "export", and hands it to a ProjectShare.
        ExportFormat format = new ExportFormat(Localizer.getString(R.string.share_export_hd_720),FileManager.getInstance().getCacheSubdirectory("export").getPath(),"mp4","public.mpeg-4");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ShareView shareView = new ShareView(this, null, this.project, new ProjectShare(), format);
        builder.setView(shareView);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shareView.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        shareView.setShareViewListener(new ShareView.ShareViewListener() {
            @Override
            public void onShareFinished() {
                // The dialog may already have been cancelled when the share finishes, so it is
                // dismissed only while it is still showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        AnalyticsTracker.getInstance().logEvent("play_video");
    }
    // ! Called on the delete button is clicked.
    public void onClickDeleteButton(final View button) {
        // Check locked state
        if (checkLockedAlert()) return;

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.caprojectdetail_rootview);

        DeleteMenu menu = new DeleteMenu(this);
        menu.setupView();
        // One 51 dp row, the same row height the export menu uses per format.
        menu.setContentSizeForViewInPopover(new Point(getPopoverWidth(225), DeviceInfo.dpToPx(51)));
        menu.showPopoverFromRect(layout, Popover.getFrameForView(button),2,true);
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {}
            @Override
            public void popoverDidShow(Popover popover) {}
            @Override
            public void popoverDidDismiss(Popover popover) {
                button.setSelected(false);
            }
            @Override
            public void popoverWillDismiss(Popover popover) {}
        });

        menu.setProjectDetailDeleteMenuListener(new DeleteMenu.DeleteMenuListener() {
            @Override
            public void onDeleteSelected() {
                // Choosing delete only opens a confirmation; the project stays untouched until it
                // is confirmed.
                showDeleteConfirmation();
            }
        });

        button.setSelected(true);
    }

    // ! Show delete confirmation
    private void showDeleteConfirmation() {
        AlertView alertView = new AlertView(this);
        alertView.setMessage(R.string.projectdetail_delete_message);
        alertView.setTitle(R.string.projectdetail_delete_title);
        alertView.setType(AlertView.AlertViewType.CAAlertViewTypWarning);

        // Ok button
        alertView.setPositiveButton(R.string.deleteappbarbutton_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Delete project
                ContentInitializer.getInstance().deleteProject(CAProjectDetailActivity.this.project);
                // Done
                CAProjectDetailActivity.this.finish();
                // finish only schedules the activity to close, so this event is still logged after
                // the delete.
                AnalyticsTracker.getInstance().logEvent("delete_project");
            }
        });

        // Cancel button
        alertView.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Nothing...
            }
        });

        alertView.show();
    }

    // ! Return a width of a popover dialog
    private int getPopoverWidth(int size) {
        // The width is the preview view's width capped at size dp, or size dp when there is no
        // preview view. With 225 dp at density 2 (450 px) and a 600 px preview, the result is 450.
        // A preview that has not been laid out yet gives 0.
        CAPreviewView previewView = (CAPreviewView) findViewById(R.id.capreviewview);
        int width = 0;
        if (previewView != null) {
            width = previewView.getWidth();
            if (width > DeviceInfo.dpToPx(size)) {
                width = DeviceInfo.dpToPx(size);
            }
        } else {
            width = DeviceInfo.dpToPx(size);
        }
        return width;
    }

    // ! Called on the more button is clicked.
    public void onClickMoreButton(final View button) {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.caprojectdetail_rootview);

        MoreMenu menu = new MoreMenu(this);
        // The lock state is set on the menu before setupView is called.
        menu.locked = this.project.isLocked();

        menu.setupView();
        // 102 dp is two 51 dp rows, one for each of the two listener callbacks below.
        menu.setContentSizeForViewInPopover(new Point(getPopoverWidth(225), DeviceInfo.dpToPx(102)));
        menu.showPopoverFromRect(layout, Popover.getFrameForView(button),2,true);
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {}
            @Override
            public void popoverDidShow(Popover popover) {}
            @Override
            public void popoverDidDismiss(Popover popover) {
                button.setSelected(false);
            }
            @Override
            public void popoverWillDismiss(Popover popover) {}
        });

        menu.setProjectDetailMoreMenuListener(new MoreMenu.MoreMenuListener() {
            @Override
            public void onDuplicateSelected() {
                duplicateProject();
            }

            @Override
            public void onLockSelected() {
                // Reads the lock state at selection time, so the action matches the current state
                // and not the state when the menu opened.
                if (project.isLocked()) {
                    unlockProject();
                } else {
                    lockProject();
                }
            }
        });

        button.setSelected(true);
    }
    // ! Dublicate project
    private void duplicateProject() {
        // Duplication runs through the share pipeline with DuplicateShare, using a project-file
        // format that writes to the cache subdirectory "duplicate". Unlike the export dialog, this
        // one can be cancelled by touching outside.
        ExportFormat format = new ExportFormat(Localizer.getString(R.string.duplicateappbarbutton_label),FileManager.getInstance().getCacheSubdirectory("duplicate").getPath(),"stopmotionstudiomobile","com.welvilin.stopmotion.duplicate_project");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ShareView shareView = new ShareView(this, null, this.project, new DuplicateShare(), format);
        builder.setView(shareView);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shareView.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        shareView.setShareViewListener(new ShareView.ShareViewListener() {
            @Override
            public void onShareFinished() {
                dialog.dismiss();
            }
        });
        AnalyticsTracker.getInstance().logEvent("duplicate_project");
    }
    // ! Called on the unlock button is clicked.
    public void onClickUnlockButton(View view) {
        // Same path as the lock option in the more menu when the project is locked.
        unlockProject();
    }

    // ! Called on the rename button is clicked.
    public void onClickRenameButton(View button) {
        // Check locked state
        if (checkLockedAlert()) return;

        // Init alert box
        AlertView alert = new AlertView(this);

        // Replace text box
        final EditText txt = new EditText(this);
        txt.setMaxLines(1);
        txt.setSingleLine(true);
        // The single-line field starts with the current title, so confirming it unchanged is
        // treated as no rename.
        txt.setText(this.project.getTitle());
        alert.setView(txt);

        // OK button
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Rename
                String newName = txt.getText().toString();

                // Renames only when the text is non-empty and differs exactly (case-sensitive
                // compareTo) from the current title. "Film" to "film" therefore counts as a
                // change.
                if (newName != null && newName.length() != 0 && newName.compareTo(CAProjectDetailActivity.this.project.getTitle()) != 0) {
                    // The entered name goes through WordMasker before it is stored, so the saved
                    // title can differ from what was typed.
                    newName = new WordMasker(CAProjectDetailActivity.this).maskWords(newName);
                    CAProjectDetailActivity.this.project.setTitle(newName);
                    // Update view
                    updateViews();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nothing
            }
        });

        // Show alert
        alert.show();

        // Logged when the dialog opens, whether or not a rename is confirmed.
        AnalyticsTracker.getInstance().logEvent("rename_project");
    }

    // ! Lock project
    private void lockProject()
	{
        AnalyticsTracker.getInstance().logEvent("lock_project");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final PasscodeView passcodeView = new PasscodeView(this,null);
        builder.setView(passcodeView);

        final AlertDialog dialog = builder.create();

        // Starts with an empty passcode, so closing without entering digits leaves the length-0
        // check below false and the project stays unlocked.
        passcodeView.passcode = "";
        passcodeView.setCAPasscodeViewListener(new PasscodeView.PasscodeViewListener() {
            @Override
            public void onPasscodeEntered() {
                if (passcodeView.passcode.length() > 0) {
                    DebugLog.log("PIN entered.");
                    // Lock project
                    CAProjectDetailActivity.this.project.setLocked(true);
                    CAProjectDetailActivity.this.project.setPasscode(passcodeView.passcode);
                    // The lock flag and passcode are saved together, so the stored passcode is the
                    // one unlockProject will compare against later.
                    CAProjectDetailActivity.this.project.save();
                    // Update locke icon
                    CAProjectDetailActivity.this.findViewById(R.id.caprojectdetail_lockbtn).setVisibility(View.VISIBLE);
                    AnalyticsTracker.getInstance().logEvent("lock_project_success");
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // ! Unlock project
    private void unlockProject()
	{
        AnalyticsTracker.getInstance().logEvent("unlock_project");
        // Get master key
        String masterKey = PreferenceStore.getInstance().getString("master_pin", "4815");

        // The master PIN is brought to exactly four characters: a shorter value gets "0000"
        // appended and is then cut. For example "12" becomes "120000", then "1200"; "123456"
        // becomes "1234".
        if (masterKey.length() < 4) {
            masterKey = String.format("%s0000", masterKey);
        }

        if (masterKey.length() > 4) {
            masterKey = masterKey.substring(0, 4);
        }

        // Set default as new pin
        PreferenceStore.getInstance().putString("master_pin", masterKey);
        // The normalized plain value is written back to preferences first; only the copy handed to
        // the passcode view is encoded.
        masterKey = TextFormatter.encode(masterKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final PasscodeView passcodeView = new PasscodeView(this,null);
        builder.setView(passcodeView);

        final AlertDialog dialog = builder.create();

        passcodeView.masterPasscode = masterKey;
        // The view receives the encoded master key and the project's stored passcode before the
        // user types.
        passcodeView.passcode = this.project.getPasscode();

        passcodeView.setCAPasscodeViewListener(new PasscodeView.PasscodeViewListener() {
            @Override
            public void onPasscodeEntered() {
                if (passcodeView.passcode.length() > 0) {
                    DebugLog.log("PIN entered.");
                    // The project is unlocked and saved only when the view's passcode equals the
                    // project's stored passcode exactly; otherwise the dialog just closes and the
                    // project stays locked.
                    if (passcodeView.passcode != null && passcodeView.passcode.compareTo(CAProjectDetailActivity.this.project.getPasscode()) == 0) {
                        // unlock project
                        CAProjectDetailActivity.this.project.setLocked(false);
                        CAProjectDetailActivity.this.project.save();
                        // Update locke icon
                        CAProjectDetailActivity.this.findViewById(R.id.caprojectdetail_lockbtn).setVisibility(View.INVISIBLE);
                        AnalyticsTracker.getInstance().logEvent("unlock_project_success");
                    }
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // ! Check for loked project. Allert box will appear if projekt is locked.
    private Boolean checkLockedAlert() {
        // The alert is non-blocking, so this returns true immediately while locked and callers
        // stop. Unlocking from the alert does not resume the blocked action; the user must repeat
        // it.
        if (this.project.isLocked()) {
            // Show allert
            AlertView alert = new AlertView(this);
            alert.setMessage(R.string.projectdetail_alert_label);
            alert.setTitle(R.string.projectdetail_alert_titel);
            alert.setIcon(R.drawable.explorer_btn_lock_selected);
            alert.setPositiveButton(R.string.projectdetail_label_unlock, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    unlockProject();
                }
            });
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Noting.
                }
            });
            alert.show();
        }
        return this.project.isLocked();
    }

    /**
     * Task compute size of file in background.
     */
    private class ProjectSizeTask extends AsyncTask<Void,Void,Long>
    {
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {

        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Long doInBackground(Void... arg0) {
            // Compute size in background
            return computeSize(arg0);
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Long result) {
            // Print result on screen
            displaySize(result);
        }

        /**
         * Compute the project size.
         * @param arg0
         * @return
         */
        protected Long computeSize(Void... arg0) {
            // Runs on the background thread from doInBackground and returns the total size of the
            // project's directory.
            return FileManager.getDirectorySize(new File(CAProjectDetailActivity.this.project.getPath()));
        }

        /**
         * Print file size on screen.
         * @param result
         */
        protected void displaySize(Long result) {
            // A cancelled task leaves the size label unchanged.
            if (this.isCancelled() == true) {
                return;
            }

            // Format size string
            String sizeString = android.text.format.Formatter.formatShortFileSize(CAProjectDetailActivity.this, result);
            // Add size text to view
            TextView sizeLabel = (TextView) findViewById(R.id.caprojectdetail_sizelabel);
            // The size is shown in Android's short file-size format for this activity's locale.
            sizeLabel.setText(sizeString);
        }

    }
}
