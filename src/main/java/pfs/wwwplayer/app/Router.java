package pfs.wwwplayer.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import pfs.wwwplayer.app.setup.SetupActivity;

public class Router {

	private Router() {
	}

	public static void openDosZone(Activity a) {
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dos.zone")));
	}

	public static void startSetupActivity(Activity a, String url) {
		a.startActivity(new Intent(a, SetupActivity.class).putExtra(SetupActivity.INTENT_URL, url));
	}

	/**
	 * A fresh WebActivity reads the stored url again; the activities above it (SetupActivity) close.
	 */
	public static void startWebActivity(Activity a) {
		a.startActivity(new Intent(a, WebActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
