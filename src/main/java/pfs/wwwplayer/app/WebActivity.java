/*
 * Hosts the game in a WebView. It first checks that the emulator can run, then configures the
 * WebView, exposes a "hardware" object to page scripts and loads IndexPage if the stored data URL
 * is valid, or DosZonePage otherwise. The current WebPage, set by load, decides for both WebView
 * clients which URLs stay inside the app. Server messages are passed to the page's
 * window.serverMessage.
 */
package pfs.wwwplayer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import dz.Omnibox;
import dz.RateUsDialog;

import java.nio.charset.StandardCharsets;

import pfs.wwwplayer.app.pages.DosZonePage;
import pfs.wwwplayer.app.pages.IndexPage;
import pfs.wwwplayer.app.pages.WebPage;
import pfs.wwwplayer.doom.R;

import zone.dos.app.Encoder;

public class WebActivity extends Activity {
	private WebView webview;
	public View omnibox;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned in load before loadUrl, so the navigation callbacks see the page being loaded.
	 */
	private WebPage webPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Repeated on new intents, configuration changes and regained focus.
		ActivityFeatures.setup(this);

		int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog;

		// The error dialog returns before setContentView; every choice finishes the activity, and
		// the positive one opens the site first.
		if (!WebApplication.EMULATOR.isCanIUse()) {
			new AlertDialog.Builder(new ContextThemeWrapper(this, theme))
					.setTitle(R.string.error)
					.setMessage(getString(R.string.cant_start, WebApplication.EMULATOR.getError()))
					.setNegativeButton(R.string.exit, (d, w) -> {
						finish();
					})
					.setPositiveButton(R.string.dos_zone, (d, w) -> {
						Router.openDosZone(WebActivity.this);
						finish();
					})
					.setCancelable(true)
					.setOnCancelListener((dialog) -> finish())
					.show();
			return;
		}


		setContentView(R.layout.activity_www);
		omnibox = findViewById(R.id.omnibox);
		webview = findViewById(R.id.webview);

		// Needs the layout set above, since it looks up the bar's child views.
		Omnibox.OmniboxControl omniboxControl = Omnibox.setupOmnibox(omnibox, webview);

		WebView.setWebContentsDebuggingEnabled(true);
		// Page scripts reach this object as window.hardware; it is built with the app's files
		// directory.
		webview.addJavascriptInterface(new Hardware(getFilesDir()), "hardware");

		WebApplication.EMULATOR.setActivity(this);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAllowFileAccessFromFileURLs(true);
		webview.getSettings().setAllowUniversalAccessFromFileURLs(true);


		// Needed for onCreateWindow below to be called when a page opens a new window.
		webview.getSettings().setSupportMultipleWindows(true);

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Errors are logged and shown as toasts, with the WebGL message replaced by
				// localized text; returning true marks the message as handled.
				String message = cm.message() + " line: " + cm.lineNumber();
				if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
					Log.e("WwwPlayer", "err: " + message);
					if (message.contains("webgl not supported")) {
						Toast.makeText(WebActivity.this, getResources().getString(R.string.webgl_not_supported), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(WebActivity.this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Log.i("WwwPlayer", "log: " + message);
				}
				return true;
			}

			@Override
			public boolean onCreateWindow(final WebView view, boolean isDialog,
			                              boolean isUserGesture, Message resultMsg) {
				try {
					final WebView.HitTestResult hitTestResult = view
							.getHitTestResult();
					String data = hitTestResult.getExtra();

					final Context context = view.getContext();
					// For an image inside a link, getExtra gives the image source, so the link's
					// href is requested into a message instead.
					if (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
						Handler handler = new Handler();
						Message message = handler.obtainMessage();
						view.requestFocusNodeHref(message);
						data = message.getData().getString("url");
					}
					// When no URL can be found, a fixed fallback address is used.
					if (data == null) {
						data = "https://discord.com/invite/hMVYEbG";
					}

					// True means the current page handles the URL in the app; otherwise it is
					// opened in an external app through ACTION_VIEW.
					boolean doNotOpenExternal = webPage.shouldOverrideUrlLoading(WebActivity.this, data);
					if (doNotOpenExternal) {
						return true;
					}

					Uri uri = Uri.parse(data);
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));

				} catch (Throwable e) {
					Log.w("WwwPlayer", "Can't open window", e);
				}
				// False tells the WebView that no new window was created, so resultMsg is never
				// sent.
				return false;
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return webPage.shouldOverrideUrlLoading(WebActivity.this, url);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				// Every history change, reloads included, updates the URL bar text.
				omniboxControl.setUrl(url);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		String dataUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("url", "");
		// Only an exact match in GameTools' valid list counts as present data.
		if (GameTools.isValid(dataUrl)) {
			load(new IndexPage());
			RateUsDialog.rateUsIfNeeded(this);
		} else {
			new AlertDialog.Builder(new ContextThemeWrapper(this, theme))
					.setTitle(R.string.data_not_found)
					.setMessage(R.string.requirments)
					.setNegativeButton(R.string.exit, (d, w) -> finish())
					.setPositiveButton(R.string.download, (d, w) -> d.dismiss())
					.setCancelable(true)
					.setOnCancelListener((dialog) -> finish())
					.show();
			// Loaded whatever the dialog choice, so the site is already showing when the dialog
			// closes.
			load(new DosZonePage());
		}

	}

	public void load(WebPage webPage) {
		this.webPage = webPage;
		this.omnibox.setVisibility(webPage.showOmnibox() ? View.VISIBLE : View.GONE);
		webview.loadUrl(webPage.pageUrl());

		// Only IndexPage forces landscape; other pages keep the current orientation.
		if (webPage instanceof IndexPage) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ActivityFeatures.setup(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ActivityFeatures.setup(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			ActivityFeatures.setup(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back neither finishes the activity nor navigates the WebView; it brings the home screen
		// to the front and leaves this activity running.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
	}

	public void onServerMessage(String msg) {
		// evaluateJavascript must run on the UI thread, and this method may be called from another
		// thread.
		runOnUiThread(() -> {
			// The message is turned into UTF-8 bytes and encoded before being placed in a
			// double-quoted script string.
			webview.evaluateJavascript("window.serverMessage(\"" + Encoder.encodeToString(msg.getBytes(StandardCharsets.UTF_8)) + "\");", null);
		});
	}
}
