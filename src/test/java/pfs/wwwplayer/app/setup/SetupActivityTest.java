/*
 * Runs SetupActivity end to end against a local HTTPS server that serves a temporary folder. The
 * test reaches setup the way the user does: it follows a data link on WebActivity and uses the
 * intent that comes out. bundle writes the zip the server returns, await lets background work post
 * its results, and storedUrl reads what a finished setup saved.
 */
package pfs.wwwplayer.app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pfs.wwwplayer.app.Router;
import pfs.wwwplayer.app.WebActivity;
import pfs.wwwplayer.doom.R;
import pfs.wwwplayer.gen.GameInfo;
import zone.dos.cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

  /**
   * This folder is the server's root. Each test gets a fresh, empty one, so nothing is served
   * unless bundle wrote it.
   */
  @Rule
  public TemporaryFolder cdnFolder = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private HttpsServer cdn;

  @Before
  public void startCdn() throws Exception {
    cdn = CdnServer.start(cdnFolder.getRoot());
  }

  @After
  public void stopCdn() {
    // Stopping with no delay frees port 443 for the next test's server.
    cdn.stop(0);
  }

  private void bundle(String... entries) throws Exception {
    // This is the path the CDN address for this game's link points to, so the download finds the
    // file.
    File file = new File(cdnFolder.getRoot(), "custom/dos/doom.jsdos");
    file.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        // Each entry holds its own name as content, which lets a test check the extracted bytes.
        zip.write(entry.getBytes());
      }
    }
  }

  /** Follows the data link on the DOS Zone page, as the user does, and starts the setup that it asks for. */
  private SetupActivity followDataLink() {
    WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
    WebView w = web.findViewById(R.id.webview);
    // The second valid link form is followed, and the intent WebActivity starts is used to build
    // the setup.
    shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, GameInfo.VALID_URLS[1]);
    return Robolectric.buildActivity(SetupActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Waits at most 200 times 50 ms, about ten seconds, idling the main looper so posted callbacks
    // run. On timeout it simply returns, and the assertions after it fail.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private String storedUrl() {
    return app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("url", null);
  }

  private static String text(SetupActivity s, int id) {
    return ((TextView) s.findViewById(id)).getText().toString();
  }

  @Test
  public void setupDownloadsExtractsStoresTheUrlAndOpensThePlayer() throws Exception {
    // There are two entries, one in a nested .jsdos folder, so the last progress text reads the
    // extract string followed by 2/2.
    bundle("DOOM.WAD", ".jsdos/dosbox.conf");
    SetupActivity s = followDataLink();
    await(() -> shadowOf(s).peekNextStartedActivity() != null);
    Intent next = shadowOf(s).getNextStartedActivity();
    assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("DOOM.WAD", new String(java.nio.file.Files.readAllBytes(new File(s.getFilesDir(), "DOOM.WAD").toPath())));
    assertTrue(new File(s.getFilesDir(), ".jsdos/dosbox.conf").isFile());
    assertFalse(new File(s.getFilesDir(), "bundle.zip").exists());
    assertEquals(GameInfo.VALID_URLS[1], storedUrl());
    assertEquals(app.getString(R.string.extract_file) + " 2/2", text(s, R.id.progressText));
  }

  @Test
  public void failedDownloadShowsTheErrorAndRetryLeadsBack() throws Exception {
    // No bundle was written, so the server answers 404 and the setup fails.
    SetupActivity s = followDataLink();
    View retry = s.findViewById(R.id.retry);
    await(() -> retry.getVisibility() == View.VISIBLE);
    assertEquals(app.getString(R.string.error), text(s, R.id.progressText));
    assertTrue(text(s, R.id.errorText), text(s, R.id.errorText).contains("404"));
    assertNull(storedUrl());
    retry.performClick();
    assertEquals(WebActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

    // A timeout that reaches onError shows the network error string instead of the exception text.
    s.onError(new SocketTimeoutException("timeout"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.network_error), text(s, R.id.errorText));
  }

  @Test
  public void entryOutsideTheFolderFailsTheSetup() throws Exception {
    // An entry that climbs out of the target folder fails the setup with that entry named. No
    // evil.txt appears beside the files folder, and no url is stored.
    bundle("DOOM.WAD", "../evil.txt");
    SetupActivity s = followDataLink();
    await(() -> s.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
    assertEquals("Invalid zip entry ../evil.txt", text(s, R.id.errorText));
    assertFalse(new File(s.getFilesDir().getParentFile(), "evil.txt").exists());
    assertNull(storedUrl());
  }

  @Test
  public void noUrlClosesTheSetup() {
    // Without INTENT_URL the setup closes at once.
    SetupActivity s = Robolectric.buildActivity(SetupActivity.class, new Intent(app, SetupActivity.class)).setup().get();
    assertTrue(s.isFinishing());
  }
}
