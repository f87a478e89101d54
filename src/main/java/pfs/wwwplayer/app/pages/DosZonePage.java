/*
 * Describes the start page: it loads GameInfo.PAGE with the omnibox shown. Each URL the page opens
 * goes to game setup when GameTools.isValid accepts it, and to a RedPage when it does not.
 */
package pfs.wwwplayer.app.pages;

import pfs.wwwplayer.app.GameTools;
import pfs.wwwplayer.app.Router;
import pfs.wwwplayer.app.WebActivity;
import pfs.wwwplayer.gen.GameInfo;

public class DosZonePage implements WebPage {

  @Override
  public boolean shouldOverrideUrlLoading(WebActivity a, String url) {
    if(GameTools.isValid(url)) {
      Router.startSetupActivity(a, url);
    }
    else a.load(new RedPage());

    return true;
  }

  @Override
  public String pageUrl() {
    return GameInfo.PAGE;
  }

  @Override
  public boolean showOmnibox() {
    return true;
  }
}
