/*
 * Counts launches in the activity's private preferences and shows a rating dialog once the count
 * reaches a stored threshold. rateUsIfNeeded reads and increments the counter, then passes a
 * callback to rateUsFlow. The dialog reports NEVER, REMIND or OK, and the callback either turns
 * prompting off for good or moves the threshold forward.
 */
package dz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import pfs.wwwplayer.doom.R;

public class RateUsDialog {

	/**
	 * Preference keys for the off switch, the launch counter and the launch number at which the
	 * next prompt appears.
	 */
	private static final String DISABLED = "rateus.disabled";
	private static final String COUNT = "rateus.count";
	private static final String SHOW_COUNT = "rateus.showcount";

	/**
	 * The default threshold, so the first prompt comes on the fourth counted launch.
	 */
	private static final int FIRST_RUN_COUNT = 4;

	/**
	 * Launches added to the current count when the user picks "later" or cancels.
	 */
	private static final int REMIND_RUN_COUNT = 7;

	private enum Result {
		NEVER,
		REMIND,
		OK
	}

	private interface RateUsCallback {
		void onResult(Result result);
	}

	public static void rateUsIfNeeded(Activity a) {
		SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);

		boolean disabled = prefs.getBoolean(DISABLED, false);
		if (disabled) {
			return;
		}

		// The counter defaults to 1, so launches 1 to 3 return early and launch 4 (count 4 >= 4)
		// shows the dialog.
		int count = prefs.getInt(COUNT, 1);
		int showCount = prefs.getInt(SHOW_COUNT, FIRST_RUN_COUNT);

		// Stored before the threshold check, so every launch is counted even when no dialog
		// appears.
		prefs.edit().putInt(COUNT, count + 1).apply();

		if (count < showCount) {
			return;
		}

		rateUsFlow(a, (result) -> {
			switch (result) {
				case OK:
				case NEVER:
					// Rating and refusing both stop all later prompts.
					prefs.edit().putBoolean(DISABLED, true).apply();
					break;
				case REMIND:
				default:
					// Example: choosing "later" at count 4 sets the threshold to 11, so the next
					// prompt comes on the eleventh launch.
					prefs.edit().putInt(SHOW_COUNT, count + REMIND_RUN_COUNT).apply();
					break;
			}
		});
	}

	/**
	 * Tries the market: scheme first; if no activity handles it, the ActivityNotFoundException
	 * falls back to the web store page.
	 */
	private static void openMarketOrGooglePlay(Activity a) {
		final String appPackageName = a.getPackageName();
		try {
			a.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
			);
		} catch (ActivityNotFoundException anfe) {
			a.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
			);
		}
	}

	private static void openGooglePlay(Activity a) {
		final String appPackageName = a.getPackageName();
		a.startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
		);
	}

	private static void rateUsFlow(Activity root, RateUsCallback res) {
		// Material dialog theme on API 21 and up, Holo below.
		int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog : android.R.style.Theme_Holo_Dialog;
		new AlertDialog.Builder(new ContextThemeWrapper(root, theme))
				.setTitle(R.string.rateus_short)
				.setMessage(R.string.reateus)
				.setNegativeButton(R.string.never, (d, w) -> res.onResult(Result.NEVER))
				.setNeutralButton(R.string.later, (d, w) -> res.onResult(Result.REMIND))
				.setPositiveButton(R.string.rate_now, (d, w) -> {
					// OK is reported only after startActivity returns, so if it throws, no result
					// is stored.
					openGooglePlay(root);
					res.onResult(Result.OK);
				})
				.setCancelable(true)
				.setOnCancelListener((d) -> res.onResult(Result.REMIND))
				.show();
	}

}
