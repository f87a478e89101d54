/*
 * Describes the player page: a bundled asset that the WebView loads and navigates on its own,
 * shown without the address bar.
 */
package pfs.wwwplayer.app.pages;

import pfs.wwwplayer.app.WebActivity;

public class IndexPage implements WebPage {

  @Override
  public boolean shouldOverrideUrlLoading(WebActivity a, String url) {
    return false;
  }

  @Override
  public String pageUrl() {
    return "file:///android_asset/index.html";
  }

  @Override
  public boolean showOmnibox() {
    return false;
  }
}
