/*
 * Constants for the bundled game: its app name, the bundle URLs listed as valid, forced landscape,
 * and the start page.
 */
package pfs.wwwplayer.gen;

public class GameInfo {

  public static final String APP_NAME = "DOOM (DOS Player)";
  public static final String[] VALID_URLS = new String[] {
    "custom/dos/doom.jsdos",
    "https://dos.zone/en/my/custom/dos/doom.jsdos"
  };
  public static final boolean FORCE_LANDSCAPE = true;
  public static final String PAGE = "https://dos.zone/doom-dec-1993/?datafiles=true";

}
