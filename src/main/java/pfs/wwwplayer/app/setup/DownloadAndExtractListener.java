/*
 * Receives progress as a string resource plus details, then success or failure.
 */
package pfs.wwwplayer.app.setup;

public interface DownloadAndExtractListener {

  void onUpdate(int progress, int stringRes, String details);

  void onSuccess();

  void onError(Exception ex);
}
