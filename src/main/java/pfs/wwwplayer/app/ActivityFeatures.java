/*
 * Makes an activity's window fullscreen. On Android 4.4 and later it also hides the navigation
 * bar, and it locks landscape orientation when GameInfo.FORCE_LANDSCAPE is set.
 */
package pfs.wwwplayer.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import pfs.wwwplayer.gen.GameInfo;

public class ActivityFeatures {

	private ActivityFeatures() {
	}

	public static void setup(Activity a) {
		a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Sticky immersive mode lets a swipe show the bars briefly, then hides them again by
			// itself.
			a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		if (GameInfo.FORCE_LANDSCAPE) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
