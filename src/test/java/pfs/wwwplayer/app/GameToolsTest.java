/*
 * Checks that GameTools accepts only this game's data links and maps every known link form to one
 * CDN address.
 */
package pfs.wwwplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameToolsTest {

  @Test
  public void onlyTheGamesDataLinksAreValid() {
    assertTrue(GameTools.isValid("custom/dos/doom.jsdos"));
    assertTrue(GameTools.isValid("https://dos.zone/en/my/custom/dos/doom.jsdos"));
    // A link of the same shape that names another bundle is rejected, so validity depends on the
    // file.
    assertFalse(GameTools.isValid("https://dos.zone/en/my/custom/dos/doom2.jsdos"));
    assertFalse(GameTools.isValid(""));
  }

  @Test
  public void cdnUrlMapsEachLinkFormToTheCdn() throws Exception {
    String cdn = "https://cdn.dos.zone/custom/dos/doom.jsdos";
    assertEquals(cdn, GameTools.cdnUrl("custom/dos/doom.jsdos"));
    assertEquals(cdn, GameTools.cdnUrl("https://dos.zone/en/my/custom/dos/doom.jsdos"));
    // The percent-encoded slashes in this form must be decoded before the path is matched.
    assertEquals(cdn, GameTools.cdnUrl("https://dos.zone/rep/my/custom%2Fdos%2Fdoom.jsdos"));
    assertEquals(cdn, GameTools.cdnUrl("https://doszone-uploads.s3.dualstack.eu-central-1.amazonaws.com/custom/dos/doom.jsdos"));
    // Here a whole storage-bucket address is percent-encoded inside a site path, and it still
    // reduces to the same file path.
    assertEquals(cdn, GameTools.cdnUrl("https://dos.zone/en/my/https%3A%2F%2Fdoszone-uploads.s3.eu-central-1.amazonaws.com%2Fcustom%2Fdos%2Fdoom.jsdos"));
  }
}
