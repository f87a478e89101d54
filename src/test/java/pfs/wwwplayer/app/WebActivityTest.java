/*
 * Tests WebActivity by building a fresh activity for each scenario and driving its dialogs,
 * WebView client, chrome client and page bridge by hand. The stored url decides the path: without
 * one the game page opens with the data dialog, and with one the player loads. Launches add up
 * within a test, and the rate-us checks rely on that count.
 */
package pfs.wwwplayer.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pfs.wwwplayer.app.setup.SetupActivity;
import pfs.wwwplayer.doom.R;
import pfs.wwwplayer.gen.GameInfo;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

  private static final String INDEX = "file:///android_asset/index.html";
  private static final String RED = "file:///android_asset/red.html";

  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Each call builds a new activity through create, start and resume, and counts as one launch.
   */
  private static WebActivity launch() {
    return Robolectric.buildActivity(WebActivity.class).setup().get();
  }

  /**
   * Storing the second valid link under prefs/url makes the next launch open the player; commit
   * writes it before returning.
   */
  private void storeDataUrl() {
    app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("url", GameInfo.VALID_URLS[1]).commit();
  }

  private static ShadowWebView web(WebActivity a) {
    return shadowOf((WebView) a.findViewById(R.id.webview));
  }

  /**
   * Idling after the click runs what the button's handler posted, such as closing the dialog or
   * starting an activity.
   */
  private static void click(AlertDialog d, int button) {
    d.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void cantStartShowsTheEmulatorErrorAndClosesOrOpensDosZone() {
    // mips is missing from the emulator's engine list, so getError ends with [mips].
    ShadowBuild.setSupportedAbis(new String[] {"mips"});
    WebActivity a = launch();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Error", shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().contains("[mips]"));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // The positive button opens the site in a view intent and closes the activity. The negative
    // button, on the second launch below, closes the activity without starting anything.
    click(d, BUTTON_POSITIVE);
    Intent site = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    assertEquals("https://dos.zone", site.getDataString());
    assertTrue(a.isFinishing());

    WebActivity b = launch();
    click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
    assertTrue(b.isFinishing());
    assertNull(shadowOf(b).getNextStartedActivity());
  }

  @Test
  public void firstLaunchAsksForTheDataOverTheDosZonePage() {
    // No url is stored yet, so the launch shows the data dialog over the game page, with the
    // address bar visible.
    WebActivity a = launch();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.data_not_found), shadowOf(d).getTitle().toString());
    assertEquals(app.getString(R.string.requirments), shadowOf(d).getMessage().toString());
    assertEquals(GameInfo.PAGE, web(a).getLastLoadedUrl());
    assertEquals(View.VISIBLE, a.omnibox.getVisibility());
    // The positive button only dismisses the dialog and leaves the page to the user; the negative
    // button closes the activity.
    click(d, BUTTON_POSITIVE);
    assertFalse(d.isShowing());
    assertFalse(a.isFinishing());

    WebActivity b = launch();
    click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
    assertTrue(b.isFinishing());
  }

  @Test
  public void omniboxShowsTheAddressReloadsAndCopies() {
    WebActivity a = launch();
    WebView w = a.findViewById(R.id.webview);
    View refresh = a.findViewById(R.id.omnibox_refresh);
    TextView text = a.findViewById(R.id.omnibox_text);
    // The refresh button starts gone and appears after three seconds of looper time. A click
    // reloads once and makes it invisible, not gone.
    assertEquals(View.GONE, refresh.getVisibility());
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, refresh.getVisibility());
    refresh.performClick();
    assertEquals(1, web(a).getReloadInvocations());
    assertEquals(View.INVISIBLE, refresh.getVisibility());

    WebViewClient client = web(a).getWebViewClient();
    // Each pair is an address and what the bar shows: http and https addresses lose their scheme,
    // while a file url stays whole.
    String[][] forms = {
      {"https://dos.zone/doom/", "dos.zone/doom/"},
      {"http://dos.zone/", "dos.zone/"},
      {RED, RED}};
    for (String[] form : forms) {
      client.doUpdateVisitedHistory(w, form[0], false);
      assertEquals(form[1], text.getText().toString());
    }

    // Copy puts GameInfo.PAGE on the clipboard, even though the bar last showed the red page's
    // url.
    a.findViewById(R.id.omnibox_copy).performClick();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(GameInfo.PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void dosZoneLinksStartSetupOrShowRedPageWhoseLinksLeadBack() throws Exception {
    WebActivity a = launch();
    WebView w = a.findViewById(R.id.webview);
    WebViewClient client = web(a).getWebViewClient();
    // Each valid link is taken over by the activity and starts setup, with the link passed as
    // INTENT_URL.
    for (String url : GameInfo.VALID_URLS) {
      assertTrue(client.shouldOverrideUrlLoading(w, url));
      Intent setup = shadowOf(a).getNextStartedActivity();
      assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
      assertEquals(url, setup.getStringExtra(SetupActivity.INTENT_URL));
    }

    // A data link for another bundle starts nothing and loads the red page, which hides the
    // address bar.
    assertTrue(client.shouldOverrideUrlLoading(w, "https://dos.zone/en/my/custom/dos/other.jsdos"));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals(RED, web(a).getLastLoadedUrl());
    assertEquals(View.GONE, a.omnibox.getVisibility());
    try (InputStream page = a.getAssets().open("red.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Not this game's data"));
    }

    // Any link followed from the red page leads back to GameInfo.PAGE, and the address bar shows
    // again.
    assertTrue(client.shouldOverrideUrlLoading(w, "https://dos.zone/"));
    assertEquals(GameInfo.PAGE, web(a).getLastLoadedUrl());
    assertEquals(View.VISIBLE, a.omnibox.getVisibility());
  }

  @Test
  public void newWindowLinksFollowThePageRuleElseOpenInTheBrowser() {
    WebActivity a = launch();
    WebChromeClient chrome = web(a).getWebChromeClient();
    WebView w = a.findViewById(R.id.webview);
    // The hit test result supplies the link that a new-window request carries. On the game page,
    // an outside link gets the red page, just as a followed link would.
    web(a).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"));
    chrome.onCreateWindow(w, false, true, null);
    assertEquals(RED, web(a).getLastLoadedUrl());
    assertNull(shadowOf(a).getNextStartedActivity());

    storeDataUrl();
    WebActivity player = launch();
    WebView pw = player.findViewById(R.id.webview);
    // On the player, the same link is opened through an outside view intent.
    web(player).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/"));
    web(player).getWebChromeClient().onCreateWindow(pw, false, true, null);
    assertEquals("https://example.com/", shadowOf(player).getNextStartedActivity().getDataString());
    // With no link in the hit test result, the player opens a fixed invite address.
    web(player).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
    web(player).getWebChromeClient().onCreateWindow(pw, false, true, null);
    assertEquals("https://discord.com/invite/hMVYEbG", shadowOf(player).getNextStartedActivity().getDataString());
  }

  @Test
  public void playerBridgesTheEmulatorAndToastsConsoleErrors() throws Exception {
    storeDataUrl();
    // An empty DOOM.WAD in the files folder gives the emulator's reply a file name to list.
    new File(app.getFilesDir(), "DOOM.WAD").createNewFile();
    WebActivity a = launch();
    assertEquals(INDEX, web(a).getLastLoadedUrl());
    // Landscape is expected, so this build sets GameInfo.FORCE_LANDSCAPE.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    assertEquals(View.GONE, a.omnibox.getVisibility());

    ((Hardware) web(a).getJavascriptInterface("hardware")).sendMessage("start");
    shadowOf(Looper.getMainLooper()).idle();
    // The emulator answers through the activity, which evaluates window.serverMessage with the
    // reply as single-line base64.
    String js = web(a).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith("window.serverMessage(\"") && js.endsWith("\");"));
    // 22 is the length of the window.serverMessage(" prefix and 3 the length of the closing ");,
    // so only the base64 text is decoded.
    String message = new String(Base64.getDecoder().decode(js.substring(22, js.length() - 3)), StandardCharsets.UTF_8);
    assertTrue(message, message.contains("start") && message.contains("DOOM.WAD"));

    WebChromeClient chrome = web(a).getWebChromeClient();
    // The WebGL error maps to its own string. Other errors toast the message followed by line: and
    // the line number, as in boom line: 3. A LOG message toasts nothing, so the last toast stays.
    chrome.onConsoleMessage(new ConsoleMessage("webgl not supported", INDEX, 16, ConsoleMessage.MessageLevel.ERROR));
    assertEquals(app.getString(R.string.webgl_not_supported), ShadowToast.getTextOfLatestToast());
    chrome.onConsoleMessage(new ConsoleMessage("boom", INDEX, 3, ConsoleMessage.MessageLevel.ERROR));
    assertEquals("boom line: 3", ShadowToast.getTextOfLatestToast());
    chrome.onConsoleMessage(new ConsoleMessage("hello", INDEX, 4, ConsoleMessage.MessageLevel.LOG));
    assertEquals("boom line: 3", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Expects launches minus one launches with no new dialog, then a rate-us dialog on the next.
   * With 4, launches one to three show nothing and the fourth asks.
   */
  private AlertDialog rateUsAfter(int launches) {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    for (int i = 1; i < launches; i++) {
      launch();
      assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
    launch();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.rateus_short), shadowOf(d).getTitle().toString());
    return d;
  }

  /**
   * Ten more launches must open no new dialog.
   */
  private void assertNoMoreRateUs() {
    AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
    for (int i = 0; i < 10; i++) {
      launch();
    }
    assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void rateUsComesOnTheFourthLaunchAndAgainSevenAfterLater() {
    storeDataUrl();
    // Neutral (later) asks again seven launches on; negative ends the asking.
    click(rateUsAfter(4), BUTTON_NEUTRAL);
    click(rateUsAfter(7), BUTTON_NEGATIVE);
    assertNoMoreRateUs();
  }

  @Test
  public void rateNowOpensTheStorePageForGoodAndCancelAsksAgain() {
    storeDataUrl();
    // Cancelling counts like later, so the dialog asks again after seven more launches.
    rateUsAfter(4).cancel();
    shadowOf(Looper.getMainLooper()).idle();
    // The positive button opens the app's store page, which is recorded on the application, and
    // stops the asking.
    click(rateUsAfter(7), BUTTON_POSITIVE);
    assertEquals("https://play.google.com/store/apps/details?id=pfs.wwwplayer.doom",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    assertNoMoreRateUs();
  }

  @Test
  public void backGoesToTheHomeScreen() {
    WebActivity a = launch();
    // Back is expected to start the home screen.
    a.onBackPressed();
    Intent home = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
  }
}
