/*
 * Screen that installs a game bundle from the URL in its intent and then moves on to the web
 * activity. onCreate starts DownloadAndExtract into the app's files directory and acts as its
 * listener. Progress and error callbacks arrive on the worker thread and are posted to the UI
 * thread. On success the URL is saved to the prefs file before the screen changes. On failure the
 * progress bar is hidden and a retry button appears. Window features are applied again on a new
 * intent, a configuration change and regained focus.
 */
package pfs.wwwplayer.app.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.IOException;
import java.io.InputStream;

import pfs.wwwplayer.app.ActivityFeatures;
import pfs.wwwplayer.app.Router;
import pfs.wwwplayer.doom.R;

public class SetupActivity extends Activity implements DownloadAndExtractListener {

  public static String INTENT_URL = "url";

  private NumberProgressBar progressBar;
  private TextView progressText;
  private TextView errorText;
  private Button retry;
  private String url;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    ActivityFeatures.setup(this);
    url = getIntent().getStringExtra(INTENT_URL);
    // Without a URL there is nothing to install, so the activity closes before any layout is set.
    if(url==null || url.length()==0) {
      finish();
      return;
    }

    setContentView(R.layout.activity_download);

    final ImageView background = findViewById(R.id.background);

    progressBar = findViewById(R.id.progressBar);
    progressText = findViewById(R.id.progressText);
    errorText = findViewById(R.id.errorText);
    retry = findViewById(R.id.retry);
    // Retry opens the web activity; it does not start the download again.
    retry.setOnClickListener(v -> Router.startWebActivity(this));

    // A missing or unreadable background asset is ignored, and the screen works without it.
    try (InputStream stream = getAssets().open("background.jpg")) {
      final Drawable d = Drawable.createFromStream(stream, null);
      background.setImageDrawable(d);
    } catch (IOException ignored) {
    }

    progressText.setText(R.string.downloading);
    DownloadAndExtract.run(url, getFilesDir(), this);
  }

  @Override
  public void onUpdate(final int progress, final int stringRes, final String details) {
    runOnUiThread(() -> {
      // Clamped to the range 0 to 100; for example, 130 shows as 100 and -5 as 0.
      progressBar.setProgress(Math.min(Math.max(0, progress), 100));
      if (details == null) progressText.setText(stringRes);
      else progressText.setText(this.getText(stringRes)+" "+details);
    });
  }

  @Override
  public void onSuccess() {
    // Stores the installed URL under key url in the private prefs file before navigating; apply
    // writes it asynchronously.
    getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("url", url).apply();
    Router.startWebActivity(this);
  }

  @Override
  public void onError(final Exception ex) {
    runOnUiThread(() -> {
      progressBar.setVisibility(View.GONE);
      progressText.setText(R.string.error);
      progressText.setTextColor(0xFFA82A2A);
      errorText.setVisibility(View.VISIBLE);
      // Only a message exactly equal to timeout gets the localized network error text; any other
      // message is shown as it is.
      if ("timeout".equals(ex.getMessage())) {
        errorText.setText(R.string.network_error);
      }
      else errorText.setText(ex.getMessage());
      retry.setVisibility(View.VISIBLE);
    });
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    ActivityFeatures.setup(this);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    ActivityFeatures.setup(this);
  }

  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      ActivityFeatures.setup(this);
    }
  }
}
