package pfs.wwwplayer.app.pages;

import pfs.wwwplayer.app.WebActivity;

public interface WebPage {

  /**
   * @return true when the page handles the url itself, false to let the WebView load it.
   */
  boolean shouldOverrideUrlLoading(WebActivity a, String url);

  String pageUrl();

  boolean showOmnibox();
}
