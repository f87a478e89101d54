/*
 * Holds one process-wide Emulator, which Hardware reaches through this static field.
 */
package pfs.wwwplayer.app;

import android.app.Application;

import zone.dos.app.Emulator;

public class WebApplication extends Application {

	public static final Emulator EMULATOR = new Emulator();
}
