/*
 * Static helpers for game data URLs: exact matching against a generated list of valid URLs, and
 * rewriting of site and storage links into direct CDN URLs.
 */
package pfs.wwwplayer.app;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import pfs.wwwplayer.gen.GameInfo;

public class GameTools {

	private GameTools() {
	}

	public static boolean isValid(String url) {
		for (String r : GameInfo.VALID_URLS) {
			if (r.equals(url)) {
				return true;
			}
		}
		return false;
	}

	public static String cdnUrl(String url) throws UnsupportedEncodingException {
		String prefix = "https://dos.zone/en/my/";
		if (url.startsWith(prefix)) {
			url = URLDecoder.decode(url.substring(prefix.length()), StandardCharsets.UTF_8.name());
		}

		prefix = "https://dos.zone/rep/my/";
		if (url.startsWith(prefix)) {
			url = URLDecoder.decode(url.substring(prefix.length()), StandardCharsets.UTF_8.name());
		}

		url = url.replace("https://doszone-uploads.s3.dualstack.eu-central-1.amazonaws.com", "https://cdn.dos.zone");
		url = url.replace("https://doszone-uploads.s3.eu-central-1.amazonaws.com", "https://cdn.dos.zone");

		if (!url.startsWith("https://")) {
			url = "https://cdn.dos.zone/" + url;
		}

		return url;
	}

}
