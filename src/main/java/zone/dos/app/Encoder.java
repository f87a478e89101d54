package zone.dos.app;

import android.util.Base64;

public class Encoder {

	private Encoder() {
	}

	/**
	 * One line of base64, which the page decodes with atob.
	 */
	public static String encodeToString(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
