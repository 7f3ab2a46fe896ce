/*
 * Lets a Google-signed-in user upload a project video to YouTube with a title, caption and tags,
 * and shows the upload's progress. onCreate reads the video path and project name from the intent,
 * wires the buttons and checks the network. If online, it shows the cached account and fetches its
 * channel in ChannelInfoTask, or else starts Google sign-in, whose result comes back through
 * onActivityResult to handleSignInResult. The share button runs UploadVideoTask, which builds a
 * YouTube client against the root URL from preferences, reads the form fields and streams the
 * file. Progress travels by local broadcast to a receiver that moves the progress bar. The running
 * task is parked in SessionStore under "mUploadVideoTask" on pause and picked up again on resume.
 */
package com.welvilin.stopmotionstudio.share;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welvilin.stopmotionstudio.R;
import analytics.AnalyticsTracker;
import app.core.LocalBroadcaster;
import app.core.AppUtils;
import app.core.Localizer;
import app.core.DebugLog;
import app.core.SessionStore;
import app.core.PreferenceStore;
import com.welvilin.stopmotionstudio.ui.CAAlertView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity for sharing a video in youtube.
 */
public class CAShareYoutubeActivity extends Activity {
    /**
     * Youtube scope.
     */
    static String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";

    /**
     * Root URL of the YouTube Data API, from the "youtubeRootUrl" setting (this machine by default).
     */
    static String youtubeRootUrl() {
        // The setting is read on every call, so a changed value applies to the next task that
        // builds a client. Both UploadVideoTask and ChannelInfoTask pass it to setRootUrl.
        return PreferenceStore.getInstance().getString("youtubeRootUrl", "http://127.0.0.1/");
    }

    /**
     * Task for uploading.
     */
    private UploadVideoTask uploadTask;

    /**
     * Client for signing in.
     */
    private GoogleSignInClient signInClient;

    /**
     * Show the account info if the user is logged in.
     * @param account The user account.
     */
    private void showAccount(GoogleSignInAccount account) {
        TextView username = (TextView) this.findViewById(R.id.cashareactivity_logged_in_user);
        ImageView imageView = (ImageView) this.findViewById(R.id.cashareactivity_user_thumb);
        Button loginButton = (Button) this.findViewById(R.id.cashareactivity_btnlogout);
        View infoView = this.findViewById(R.id.cashareactivity_user_info);
        View shareView = this.findViewById(R.id.cashareactivity_share);

        // With an account, this fills in the name and photo, relabels the button as sign out and
        // shows the share view at full opacity. With null, it clears them, hides the user info and
        // dims the share view to half opacity. The share view is only dimmed, not disabled; the
        // share click handler itself returns when no account is cached.
        if (account != null) {
            String name = account.getDisplayName();
            Uri thumbImageUrl = account.getPhotoUrl();

            username.setText(name);
            imageView.setImageURI(thumbImageUrl);
            loginButton.setText(Localizer.localize("share_sign_out"));
            infoView.setVisibility(View.VISIBLE);
            shareView.setAlpha(1.0f);
        } else {
            username.setText("");
            imageView.setImageDrawable(null);
            infoView.setVisibility(View.GONE);
            loginButton.setText(Localizer.localize("Sign in"));
            shareView.setAlpha(0.5f);
        }
    }

    /**
     * Handle the result of the Google account sign in.
     * @param completedTask The task.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so both cancellation and other
            // errors reach the catch. Channel info is requested before the account is shown, and
            // the task later overwrites the display name with the channel title and the photo with
            // the channel thumbnail.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            DebugLog.log("Successful");
            this.loadChannelInfo();
            this.showAccount(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // User close window.
                this.showAccount(null);
            } else {
                // Any failure other than the user closing the sign-in window shows an error. A
                // cancellation only resets the view to signed-out.
                AppUtils.showError(this, e, "CAShareYoutubeActivity", 0x1c8);
            }
        }
    }

    /**
     * Show the view with the info.
     */
    private void showUploadView() {
        // Swaps the form and share button for the progress view. It is called by onPreExecute when
        // an upload starts and by onResume when a parked task is found.
        this.findViewById(R.id.cashareactivity_uploadview).setVisibility(View.VISIBLE);
        this.findViewById(R.id.cashareactivity_formview).setVisibility(View.GONE);
        this.findViewById(R.id.cashareactivity_share).setVisibility(View.GONE);
    }

    /**
     * Cancel the upload task and close the window.
     */
    private void cancelAndClose() {
        // cancel(true) interrupts the worker thread. The upload's progress listener also sees
        // isCancelled and closes the file stream.
        if (this.uploadTask != null) {
            // Cancel the upload task!
            this.uploadTask.cancel(true);
            this.uploadTask = null;
        }

        // Remove the registry and close the window.
        SessionStore.getInstance().remove("mUploadVideoTask");
        // Removing the SessionStore entry stops a later instance from picking up this task in
        // onResume. The progress receiver registered in onCreate is dropped before finishing.
        LocalBroadcaster.removeObservers(this, this);
        this.finish();
    }

    /**
     * Sign in to google if possible.
     */
    private void startSignIn() {
        // For a user-resolvable status, isPlayServicesAvailable has already shown the fix-up
        // dialog and still returns true, so sign-in proceeds. Only an unresolvable status stops
        // here.
        boolean isAvailable = this.isPlayServicesAvailable(this);
        if (isAvailable == false) {
            return;
        }

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(CAShareYoutubeActivity.YOUTUBE_SCOPE))
                .build();
        // Replaces any client built in onCreate with one requesting email and YOUTUBE_SCOPE;
        // signOut later reuses whichever client exists.
        this.signInClient = GoogleSignIn.getClient(this, options);

        Intent signInIntent = this.signInClient.getSignInIntent();
        // onActivityResult matches request code 9001 to route the result to handleSignInResult.
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Sign out from google.
     */
    private void signOut() {
        // Sign-out needs a client, and when none exists (onCreate builds none while offline) a
        // default one is made. The view resets to signed-out only when the sign-out task
        // completes, with the listener tied to this activity.
        if (this.signInClient == null) {
            this.signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);
        }
        this.signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                CAShareYoutubeActivity.this.showAccount(null);
            }
        });
    }

    /**
     * Load the channel info.
     */
    private void loadChannelInfo() {
        // The credential takes the account from the sign-in cache, so this must run only after a
        // sign-in has succeeded. The network request itself runs off the main thread in
        // ChannelInfoTask.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(YOUTUBE_SCOPE));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(this).getAccount());
        new ChannelInfoTask(this, credential).execute(new Void[0]);
    }

    /**
     * Check if the network is available
     *
     * @return true o false
     */
    public boolean isNetworkAvailable() {
        // The result is true only when an active network exists and reports itself connected. A
        // null network info means no active network and gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // Network is available for use
            isAvailable = true;
            DebugLog.logf("Network Testing", "***Available***");
        } else {
            DebugLog.logf("Network Testing", "***Not Available***");
        }

        return isAvailable;
    }

    /**
     * Check if we can use the google play services on this device.
     * @param activity The activity.
     * @return It's available or not.
     */
    public boolean isPlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // SUCCESS returns true. A user-resolvable status shows Google's error dialog with request
        // code 0x964 and also returns true. Any other status returns false and shows nothing.
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 0x964).show();
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are left to the superclass call above.
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            this.handleSignInResult(task);
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops any running upload and closes the screen, the same as the cancel button.
        this.cancelAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_cashare);

        // Translate all strings.
        Localizer.localizeViews((ViewGroup) this.findViewById(R.id.cashareactivity_root));

        Intent intent = this.getIntent();
        // The extra keys are the literal strings "video file path" and "project name", with
        // spaces. The caller must use exactly these.
        final String videoFilePath = intent.getStringExtra("video file path");
        String projectName = intent.getStringExtra("project name");

        // Check values.
        if ((videoFilePath == null) || (projectName == null)) {
            // A missing value is only logged and reported; setup continues with whatever the
            // intent held.
            DebugLog.log("Something went wrong we did not get the title or file path.");
            AnalyticsTracker.getInstance().reportError("CAShareYoutube", new Exception("Something went wrong we did not get the title or file path."));
        }

        // Set the project name.
        EditText shareTitle = (EditText) this.findViewById(R.id.cashareactivity_title);
        shareTitle.setText(projectName);

        // Add an action to the cancel button.
        this.findViewById(R.id.cashareactivity_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CAShareYoutubeActivity.this.cancelAndClose();
            }
        });

        // Add an action to the share button.
        this.findViewById(R.id.cashareactivity_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing when no account is cached. Each tap starts a new UploadVideoTask
                // with the path captured from the intent, and that task's onPreExecute hides this
                // button.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CAShareYoutubeActivity.this);
                if (account == null) {
                    return;
                }

                CAShareYoutubeActivity.this.uploadTask = new UploadVideoTask(CAShareYoutubeActivity.this);
                CAShareYoutubeActivity.this.uploadTask.execute(new String[]{videoFilePath});
            }
        });

        // Add a broadcast listener for progress.
        LocalBroadcaster.addObserver(this, this, "CAShareYoutubeProgressNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the map sent by reportProgress from the "USER_DATA" extra. Its "PROGRESS"
                // Integer, from 0 to 100, is unboxed straight into the bar; for example, 25 sets
                // the bar to 25.
                Hashtable<String, Object> userData = (Hashtable<String, Object>) intent.getSerializableExtra("USER_DATA");
                ProgressBar bar = (ProgressBar) CAShareYoutubeActivity.this.findViewById(R.id.cashareactivity_uploadview_progress);
                bar.setProgress((int) userData.get("PROGRESS"));
            }
        });

        // Add action to login button.
        this.findViewById(R.id.cashareactivity_btnlogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button toggles. It signs in when no account is cached and signs out
                // otherwise, and showAccount relabels it to match.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CAShareYoutubeActivity.this);
                if (account == null) {
                    CAShareYoutubeActivity.this.startSignIn();
                } else {
                    CAShareYoutubeActivity.this.signOut();
                }
            }
        });

        // Try to load a logged user.
        boolean isOnline = this.isNetworkAvailable();
        // Offline, no sign-in is attempted and signInClient stays null until startSignIn or signOut runs.
        if (isOnline) {
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
            // This client asks for the youtube.upload scope. startSignIn rebuilds the client with
            // YOUTUBE_SCOPE, and signOut uses whichever client exists.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/youtube.upload"))
                    .build();
            this.signInClient = GoogleSignIn.getClient(this, gso);

            // A cached account is shown at once and its channel is fetched. With no cached
            // account, sign-in starts as soon as the screen opens.
            if (signInAccount != null) {
                this.showAccount(signInAccount);
                this.loadChannelInfo();
            } else {
                this.startSignIn();
            }
        } else {
            AppUtils.showMessage(this, Localizer.localize("The Internet connection appears to be offline."), CAAlertView.AlertViewType.CAAlertViewTypWarning);
        }
    }

    @Override
    protected void onPause() {
        DebugLog.log("Pause activity.");

        if (this.uploadTask != null) {
            // Parks the running task in SessionStore so a recreated activity can find it in
            // onResume. The task itself holds the activity only through a weak reference.
            SessionStore.getInstance().put("mUploadVideoTask", this.uploadTask);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.log("Resume activity.");

        // Picks up a parked task, or null when none is stored. Keeping it in uploadTask lets
        // cancelAndClose stop it, and an error it has already stored is shown straight away.
        this.uploadTask = (UploadVideoTask) SessionStore.getInstance().get("mUploadVideoTask");
        if (this.uploadTask != null) {
            DebugLog.log("it's still running....");
            this.showUploadView();

            if (this.uploadTask.error != null) {
                // Show the error.
                AppUtils.showError(this, this.uploadTask.error, "CAShareYoutubeActivity", 0x136);
            }
        }

        super.onResume();
        // Keeps the soft keyboard hidden whenever the screen comes back.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStop() {
        DebugLog.log("Stop activity.");
        super.onStop();
    }

    /**
     * Task for uploading the video.
     */
    private static class UploadVideoTask extends AsyncTask {
        /**
         * The reference is weak so a finished or recreated activity is not kept alive by the
         * upload. Every callback checks for null or isFinishing before touching the activity.
         */
        private WeakReference<CAShareYoutubeActivity> activityRef;

        /**
         * Error.
         */
        public Exception error;

        /**
         * Constructor.
         */
        UploadVideoTask(CAShareYoutubeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Try to upload a video.
         * @param filePath The file path to upload.
         * @return The video id.
         */
        private String uploadVideo(String filePath) {
            try {
                // When the activity is gone, this returns null without setting error.
                // onUploadFinished then stops at its own activity check before showing anything.
                final CAShareYoutubeActivity activity = this.activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return null;
                }

                // Create account credential.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(CAShareYoutubeActivity.YOUTUBE_SCOPE));
                // The credential uses the cached sign-in account, which the share handler
                // confirmed was non-null before starting the task.
                credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(activity).getAccount());

                // Create youtube service.
                NetHttpTransport transport = new NetHttpTransport();
                JacksonFactory jsonFactory = new JacksonFactory();
                // A new client is built for each upload, using the root URL from preferences.
                YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName("Stop Motion Studio").setRootUrl(youtubeRootUrl()).build();

                // Create a new video.
                DebugLog.log("Uploading: " + filePath);
                Video video = new Video();
                VideoStatus status = new VideoStatus();
                // Every upload is published with privacy status "public".
                status.setPrivacyStatus("public");
                video.setStatus(status);

                // Set video info.
                VideoSnippet snippet = new VideoSnippet();
                TextView vTitle = (TextView) activity.findViewById(R.id.cashareactivity_title);
                TextView vCaption = (TextView) activity.findViewById(R.id.cashareactivity_caption);
                TextView vTags = (TextView) activity.findViewById(R.id.cashareactivity_tags);

                String title = (vTitle.getText() != null) ? vTitle.getText().toString() : "";
                String caption = (vCaption.getText() != null) ? vCaption.getText().toString() : "";
                // The form fields are read from the worker thread. A null text becomes an empty
                // string before the hint fallback below.
                String tags = (vTags.getText() != null) ? vTags.getText().toString() : "";

                // Check values.
                caption = (caption.length() == 0) ? vCaption.getHint().toString() : caption;
                // An empty caption or tag field is replaced by that field's hint, so the hint text
                // is what gets uploaded.
                tags = (tags.length() == 0) ? vTags.getHint().toString() : tags;

                // Set values.
                snippet.setTitle(title);
                snippet.setDescription(caption);
                List<String> tagList = new ArrayList<String>();
                // Tags are split on commas with no trimming: "clay, stop motion" gives "clay" and
                // " stop motion". A single empty tag results only if the field and its hint are
                // both empty.
                Collections.addAll(tagList, tags.split(","));

                snippet.setTags(tagList);
                video.setSnippet(snippet);

                File fileToUpload = new File(filePath);
                // The stream opened here is the one the progress listener closes when the task is
                // cancelled.
                final FileInputStream inputStream = new FileInputStream(fileToUpload);
                InputStreamContent mediaContent = new InputStreamContent("video/*", inputStream);
                // The parts go as one comma-joined entry. "statistics" is included so that the
                // view count can be logged after the insert.
                final YouTube.Videos.Insert videoInsert = youtube.videos().insert(Collections.singletonList("snippet,statistics,status"), video, mediaContent);
                final MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
                // With direct upload off, MediaHttpUploader sends the file as a resumable upload
                // in chunks, so the listener fires repeatedly with MEDIA_IN_PROGRESS.
                uploader.setDirectUploadEnabled(false);
                uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        // Check if the task got canceled.
                        if (UploadVideoTask.this.isCancelled()) {
                            DebugLog.log("Task got caneled. Close inputstream to force stop.");
                            // Closing the stream makes the uploader's next read fail, which ends
                            // execute with an exception stored in error below. The switch still
                            // runs for this callback.
                            inputStream.close();
                        }

                        // Upload states map to bar values: 5 when initiation starts, 10 when it
                        // completes, the byte ratio while sending, and 100 at completion.
                        // NOT_STARTED publishes nothing.
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                DebugLog.log("Initiation Started");
                                UploadVideoTask.this.publishProgress(new Integer[]{5});
                                break;
                            case INITIATION_COMPLETE:
                                DebugLog.log("Initiation Completed");
                                UploadVideoTask.this.publishProgress(new Integer[]{10});
                                break;
                            case MEDIA_IN_PROGRESS:
                                DebugLog.log("Upload in progress");

                                // Bytes sent over file size, times 100. For example, 26,214,400 of
                                // 104,857,600 bytes gives 25.0, which is published as 25 after the
                                // cast truncates it.
                                float progress = ((float) uploader.getNumBytesUploaded() / (float) fileToUpload.length()) * 100;
                                DebugLog.log("progress:" + progress + " uploaded:" + uploader.getNumBytesUploaded() + " total:" + fileToUpload.length());
                                UploadVideoTask.this.publishProgress(new Integer[]{(int) progress});
                                break;
                            case MEDIA_COMPLETE:
                                DebugLog.log("Upload Completed!");
                                UploadVideoTask.this.publishProgress(new Integer[]{100});
                                break;
                            case NOT_STARTED:
                                DebugLog.log("Upload Not Started!");
                                break;
                        }
                    }
                });

                // Call the API and upload the video.
                Video returnedVideo = videoInsert.execute();

                // Print data about the newly inserted video from the API response.
                DebugLog.log("\n================== Returned Video ==================\n");
                DebugLog.log("  - Id: " + returnedVideo.getId());
                DebugLog.log("  - Title: " + returnedVideo.getSnippet().getTitle());
                DebugLog.log("  - Tags: " + returnedVideo.getSnippet().getTags());
                DebugLog.log("  - Privacy Status: " + returnedVideo.getStatus().getPrivacyStatus());
                DebugLog.log("  - Video Count: " + returnedVideo.getStatistics().getViewCount());

                // execute above blocks this worker until the file is sent or the upload fails. The
                // returned id is the non-null success value that onUploadFinished checks.
                return returnedVideo.getId();
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.getMessage());
                // Any exception, including one caused by a closed stream on cancel, is kept in
                // error and the method returns null. Both onUploadFinished and onResume read this
                // field.
                this.error = e;
            }

            return null;
        }

        /**
         * Start the upload on a background thread.
         * @return The youtube id.
         */
        protected String uploadInBackground(String... params) {
            String videoId = null;
            // Only the first parameter is used; the share handler passes exactly one path.
            String videoFile = params[0];

            videoId = this.uploadVideo(videoFile);

            return videoId;
        }

        /**
         * Called when the upload is done.
         * @param youtubeId The youtube id.
         */
        protected void onUploadFinished(String youtubeId) {
            // Remove the registry from the task.
            SessionStore.getInstance().remove("mUploadVideoTask");

            // Check if we got cancelled.
            if (this.isCancelled()) {
                DebugLog.log("Task got cancelled");
                return;
            }

            // Get the activity
            CAShareYoutubeActivity activity = this.activityRef.get();
            // The SessionStore entry is already removed by this point, so even when the activity
            // is gone the finished task is not picked up again.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Check for an error
            if (youtubeId == null) {
                // A null id means uploadVideo stored an exception, which is shown on the activity.
                AppUtils.showError(activity, this.error, "CAShareYoutubeActivity", 456);
                return;
            }

            // Show a message that the video got uploaded.
            Toast.makeText(activity, Localizer.localize("share_upload_upload_finished"), Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance().logEvent("share_youtube_uploaded_successfully");
            // Closes the screen after success. cancelAndClose's call to cancel on this already
            // finished task has no effect.
            activity.cancelAndClose();
        }

        /**
         * Called when we want to report some progress to the UI.
         * @param progress The progress from 0-100.
         */
        protected void reportProgress(final Integer... progress) {
            // Runs on the main thread through onProgressUpdate. Only progress[0] is sent, because
            // each publishProgress call passes one value.
            CAShareYoutubeActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LocalBroadcaster.sendWithData(activity, "CAShareYoutubeProgressNotification", new Hashtable<String, Object>() {{
                put("PROGRESS", progress[0]);
            }});
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Bridges the raw AsyncTask types. The cast to String[] holds because the share
            // handler calls execute with a String array.
            return this.uploadInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with the video id, or null on failure.
            this.onUploadFinished((String) result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and switches the screen to the
            // progress view.
            CAShareYoutubeActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.showUploadView();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            this.reportProgress((Integer[]) values);
        }
    }

    /**
     * Task for loading the user info and channel.
     */
    private static class ChannelInfoTask extends AsyncTask {
        /**
         * Youtube service.
         */
        private YouTube youTube;

        /**
         * The activity.
         */
        private WeakReference<CAShareYoutubeActivity> activityRef;

        ChannelInfoTask(CAShareYoutubeActivity activity, GoogleAccountCredential credential) {
            this.activityRef = new WeakReference<>(activity);

            // The service is built in the constructor on the calling thread, and only the request
            // runs in the background. It uses a different transport and JSON factory from the
            // upload task.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Stop Motion Studio")
                    .setRootUrl(youtubeRootUrl())
                    .build();
        }

        /**
         * Try to fetch the channel info.
         * @return The info.
         */
        private HashMap<String, String> fetchChannelInfo() throws IOException {
            // Create the result data.
            HashMap<String, String> result = new HashMap<>();

            // Get my channel.
            YouTube.Channels.List channelRequest = this.youTube.channels().list(Collections.singletonList("snippet"));
            // setMine limits the list to the signed-in user's channels. Only the first item's
            // title and default thumbnail URL are kept.
            channelRequest.setMine(true);
            ChannelListResponse channelResult = channelRequest.execute();

            // Get my info
            List<Channel> channels = channelResult.getItems();
            // When the response has no item list, the map stays empty, and showChannelInfo gets
            // null for both keys.
            if (channels != null) {
                Channel channel = channels.get(0);
                String name = channel.getSnippet().getTitle();
                String thumbnail = channel.getSnippet().getThumbnails().getDefault().getUrl();

                result.put("name", name);
                result.put("thumbnail", thumbnail);
            }
            return result;
        }

        /**
         * Fetch the data on a background thread.
         * @param params Additional params, nothing in this case.
         * @return The channel info.
         */
        protected HashMap<String, String> fetchInBackground(Void[] params) {
            try {
                return this.fetchChannelInfo();
            } catch (Exception e) {
                // Any failure cancels the task, so AsyncTask skips onPostExecute and
                // showChannelInfo never receives the null result. The name set by showAccount
                // stays on screen.
                this.cancel(true);
            }
            return null;
        }

        /**
         * Update the UI with the channel info.
         * @param info The info.
         */
        protected void showChannelInfo(HashMap<String, String> info) {
            // Replaces the shown name with the channel title and loads the thumbnail
            // circle-cropped through Glide.
            CAShareYoutubeActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Get the views.
            TextView username = (TextView) activity.findViewById(R.id.cashareactivity_logged_in_user);
            ImageView imageView = (ImageView) activity.findViewById(R.id.cashareactivity_user_thumb);

            // Set the info.
            username.setText(info.get("name"));
            Glide.with(activity)
                    .load(info.get("thumbnail"))
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(imageView);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast to Void[] holds because loadChannelInfo calls execute with an empty Void
            // array.
            return this.fetchInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread, and only when the fetch was not cancelled.
            this.showChannelInfo((HashMap<String, String>) result);
        }
    }
}
