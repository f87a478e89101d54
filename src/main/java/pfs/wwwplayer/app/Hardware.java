package pfs.wwwplayer.app;

import android.webkit.JavascriptInterface;

import java.io.File;

/**
 * The page's `hardware`: hands its messages to the emulator with the game's data folder.
 */
public class Hardware {

	private final File dir;

	public Hardware(File dir) {
		this.dir = dir;
	}

	@JavascriptInterface
	public void sendMessage(String message) {
		WebApplication.EMULATOR.sendMessage(message, dir);
	}
}
