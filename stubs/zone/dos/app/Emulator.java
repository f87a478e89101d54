/*
 * Stand-in for the native DOS emulator, which can't be had here. It runs no DOS code: it answers
 * each message from the page with that message and the names of the data folder's files.
 */
package zone.dos.app;

import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pfs.wwwplayer.app.WebActivity;

public class Emulator {

	private static final List<String> ENGINE_ABIS = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64");

	private WebActivity activity;

	public boolean isCanIUse() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if (ENGINE_ABIS.contains(abi)) {
				return true;
			}
		}
		return false;
	}

	public String getError() {
		return isCanIUse() ? null : "no native engine for ABIs " + Arrays.toString(Build.SUPPORTED_ABIS);
	}

	public void setActivity(WebActivity activity) {
		this.activity = activity;
	}

	public void sendMessage(String message, File dir) {
		String[] files = dir.list();
		Arrays.sort(files);
		activity.onServerMessage(message + " " + Arrays.toString(files));
	}
}
