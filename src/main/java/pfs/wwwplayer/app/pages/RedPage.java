package pfs.wwwplayer.app.pages;

import pfs.wwwplayer.app.WebActivity;

public class RedPage implements WebPage {

  @Override
  public boolean shouldOverrideUrlLoading(WebActivity a, String url) {
    // Every link leads back to the DOS Zone page.
    a.load(new DosZonePage());
    return true;
  }

  @Override
  public String pageUrl() {
    return "file:///android_asset/red.html";
  }

  @Override
  public boolean showOmnibox() {
    return false;
  }
}
