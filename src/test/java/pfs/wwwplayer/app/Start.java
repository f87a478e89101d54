/*
 * Runs the app's launch path step by step. start builds an activity and, on the player page,
 * answers for the page; the test method applies each tap; follow polls for the intent the activity
 * started and recurses into the app's own activities; show settles the looper, prints the view
 * tree and writes a PNG. dialogOf, print and find walk contexts and views, and screens is the only
 * state kept between calls.
 */
package pfs.wwwplayer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import pfs.wwwplayer.app.pages.IndexPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its Android host: it launches the manifest's launcher activity
 * and prints what each screen shows, with a screenshot under target/. The host plays the user's part
 * for the -Dtap=... steps (a button's text, or a link followed in the WebView), the WebView's and the page's
 * (each load updates the address; the player page sends "start" through `hardware`), the device's (-Dabis=... its ABIs),
 * and starts the activities that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  private int screens;

  @Test
  public void start() throws Exception {
    // For example, -Dabis=mips gives a device whose only ABI is missing from the emulator's engine
    // list; without the property the host's ABIs stay.
    if (System.getProperty("abis") != null) {
      ShadowBuild.setSupportedAbis(System.getProperty("abis").split(","));
    }
    Context app = RuntimeEnvironment.getApplication();
    Activity a = show(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    // Without -Dtap the empty default splits into one empty step, which is skipped. A null
    // activity means the last screen closed, so the remaining steps do nothing.
    for (String step : System.getProperty("tap", "").split(",")) {
      if (step.isEmpty() || a == null) {
        continue;
      }
      System.out.println("> " + step);
      Dialog dialog = dialogOf(a);
      // Buttons are searched in the activity's own showing dialog when there is one, otherwise in
      // its window.
      View root = dialog != null ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
      WebView web = find(a.getWindow().getDecorView(), WebView.class, null);
      // A step with a slash is treated as a link and handed to the WebView client as if the page
      // had followed it; any other step must match a button's exact text.
      if (step.contains("/")) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step);
      } else {
        find(root, Button.class, step).performClick();
      }
      a = follow(a);
    }
  }

  /** Waits for what the activity starts, then shows it; an activity of the app that it starts is followed in turn. */
  private Activity follow(Activity a) throws Exception {
    Intent next = null;
    // Polls at most 100 times at 50 ms, about five seconds, so background work can post its
    // result. It stops early once an intent is started or the activity is finishing.
    for (int i = 0; i < 100 && next == null && !a.isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(a).getNextStartedActivity();
      Thread.sleep(50);
    }
    Activity shown = show(a);
    // An intent with a component names one of the app's activities, which is built and followed in
    // turn. One without a component, such as a view intent for a site, is only printed.
    if (next != null && next.getComponent() != null) {
      return follow(start(next));
    }
    if (next != null) {
      System.out.println("started outside the app: " + next.toUri(0));
    }
    return shown;
  }

  private Activity start(Intent intent) throws Exception {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity a = Robolectric.buildActivity(type, intent).setup().get();
    WebView web = find(a.getWindow().getDecorView(), WebView.class, null);
    String player = new IndexPage().pageUrl();
    // The host acts as the page only when the player page is loaded: it sends the page's first
    // message, then the console error that a host without WebGL produces.
    if (web != null && player.equals(shadowOf(web).getLastLoadedUrl())) {
      ((Hardware) shadowOf(web).getJavascriptInterface("hardware")).sendMessage("start");
      // This host has no WebGL, which the page reports.
      shadowOf(web).getWebChromeClient().onConsoleMessage(
          new ConsoleMessage("webgl not supported", player, 16, ConsoleMessage.MessageLevel.ERROR));
    }
    return a;
  }

  private Activity show(Activity a) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = find(a.getWindow().getDecorView(), WebView.class, null);
    if (web != null) {
      // Replays the address update the WebView would send after a load, so the address bar shows
      // the last loaded url.
      shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, shadowOf(web).getLastLoadedUrl(), false);
    }
    System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (closed)" : ""));
    View root = a.getWindow().getDecorView();
    print(root);
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(screen);
    root.draw(canvas);
    Dialog dialog = dialogOf(a);
    if (dialog != null) {
      System.out.println("-- dialog");
      View box = dialog.getWindow().getDecorView();
      print(box);
      // Centres the dialog over the screen; for example, an 800-wide box on a 1080-wide screen
      // shifts right by 140 pixels.
      canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
      box.draw(canvas);
    }
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      ShadowToast.reset();
    }
    String png = "target/screen-" + ++screens + ".png";
    try (FileOutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png);
    // A closing activity yields null, which makes the tap loop skip its remaining steps.
    return a.isFinishing() ? null : a;
  }

  /** The showing dialog that the activity opened, if any. */
  private static Dialog dialogOf(Activity a) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only a dialog that is still showing counts. Its context is unwrapped through ContextWrapper
    // layers until it reaches this activity or runs out, so a dialog opened by an earlier activity
    // is ignored.
    Context c = dialog != null && dialog.isShowing() ? dialog.getContext() : null;
    while (c instanceof ContextWrapper && c != a) {
      c = ((ContextWrapper) c).getBaseContext();
    }
    return c == a ? dialog : null;
  }

  private static void print(View v) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    // Button is tested before TextView because every Button is a TextView. A TextView with empty
    // text prints nothing and, not being a group, has no children to visit.
    if (v instanceof WebView) {
      System.out.println("page: " + shadowOf((WebView) v).getLastLoadedUrl());
      String js = shadowOf((WebView) v).getLastEvaluatedJavascript();
      if (js != null) {
        System.out.println("script: " + js);
      }
    } else if (v instanceof Button) {
      System.out.println("[" + ((Button) v).getText() + "]");
    } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(((TextView) v).getText());
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        print(((ViewGroup) v).getChildAt(i));
      }
    }
  }

  private static <T extends View> T find(View v, Class<T> type, String text) {
    // Searches depth-first in child order and returns the first match. A non-null text is compared
    // with the view's TextView text, so it only fits TextView types.
    if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
      return type.cast(v);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), type, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
