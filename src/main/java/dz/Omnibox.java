/*
 * Connects a URL bar's refresh button, copy button and text view to a WebView, and returns a
 * callback that shows URLs without their http or https scheme. The refresh button starts hidden
 * and appears after a delay. After each reload it hides again for the same delay. Copy puts the
 * WebView's current URL on the clipboard and shows a toast. The caller must pass page URLs to the
 * returned control to keep the text current.
 */
package dz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pfs.wwwplayer.doom.R;

public class Omnibox {

	/**
	 * Delay in milliseconds before the refresh button is shown, both at setup and after each
	 * reload.
	 */
	private static final int RELOAD_TIME = 3000;

	public interface OmniboxControl {
		void setUrl(String url);
	}

	public static OmniboxControl setupOmnibox(View root, WebView webview) {
		ImageView refresh = root.findViewById(R.id.omnibox_refresh);
		TextView text = root.findViewById(R.id.omnibox_text);
		ImageView copy = root.findViewById(R.id.omnibox_copy);

		refresh.setVisibility(View.GONE);
		webview.postDelayed(() -> refresh.setVisibility(View.VISIBLE), RELOAD_TIME);
		refresh.setOnClickListener((v) -> {
			webview.reload();

			// INVISIBLE keeps the button's layout space, unlike the initial GONE, so the bar does
			// not shift while a reload is pending.
			refresh.setVisibility(View.INVISIBLE);
			webview.postDelayed(() -> refresh.setVisibility(View.VISIBLE), RELOAD_TIME);
		});

		copy.setOnClickListener((v) -> {
			ClipboardManager clipboard = (ClipboardManager) webview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("url", webview.getUrl());
			clipboard.setPrimaryClip(clip);

			Toast.makeText(webview.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
		});

		return (url) -> {
			String s;
			if (url.startsWith("https://")) {
				s = url.substring("https://".length());
			} else if (url.startsWith("http://")) {
				s = url.substring("http://".length());
			} else {
				s = url;
			}

			text.setText(s);
		};
	}

}
