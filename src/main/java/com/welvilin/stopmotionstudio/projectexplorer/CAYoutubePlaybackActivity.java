/*
 * Plays a YouTube video full screen in a WebView. onCreate reads the video id from the launching
 * intent's "videoID" extra, wraps the embed URL in an HTML page holding one full-size iframe, and
 * loads that page. The pause, resume and destroy callbacks look the same WebView up by id, so they
 * rely on setContentView having run in onCreate.
 */
package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welvilin.stopmotionstudio.R;
import app.core.DebugLog;

public class CAYoutubePlaybackActivity extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the status bar so the player fills the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getSupportActionBar().hide();

		setContentView(R.layout.activity_cayoutube_playback);

		// Obtenemos el id del video.
		Intent activityIntent = getIntent();
		// If the extra is absent this is null, and String.format turns it into the text "null" in
		// the embed URL.
		String videoId = activityIntent.getStringExtra("videoID");

		// Cargamos el player.
		WebView mWebView = (WebView) findViewById(R.id.cayoutube_webView);
		mWebView.getSettings()
				.setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(getApplicationContext(),
						"Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		// The doubled %% yields a literal 100% in the CSS; only %s is substituted.
		String page = String
				.format("<html><head><style type='text/css'>iframe {display: block; width: 100%%; border: none; overflow-y: auto; overflow-x: hidden;}html {overflow: auto;} html, body, div, iframe {margin: 0px; padding: 0px; height: 100%%; border: none;background-color:#000;}</style></head><body><iframe id='tree' name='tree' src='%s' frameborder='0' marginheight='0' marginwidth='0' width='100%%' height='100%%' scrolling='auto'></iframe></body></html>",
						String.format("http://youtube.com/embed/%s", videoId));
		// A raw '#' would cut the data short as a URL fragment, so "background-color:#000" goes in
		// as "%23000".
		mWebView.loadData(page.replace("#", "%23"), "text/html", null);

		
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebView mWebView = (WebView) findViewById(R.id.cayoutube_webView);
		// Pausing the WebView with the activity stops background playback and scripts.
		mWebView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebView mWebView = (WebView) findViewById(R.id.cayoutube_webView);
		mWebView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		DebugLog.log("onDestroy");
		WebView mWebView = (WebView) findViewById(R.id.cayoutube_webView);
		// The WebView is destroyed before super.onDestroy so its resources are freed while the
		// activity is still alive.
		mWebView.destroy();
		super.onDestroy();

	}

	public void onBackButtonClick(View v) {
		finish();
	}
}
