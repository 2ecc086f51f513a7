/*
 * Boots the telnet service and its settings screen under Robolectric with native graphics, prints
 * each settings row as text, and saves the screen and any open dialog as PNG files under target.
 * It then keeps the main looper running for the number of seconds in the run.seconds system
 * property, so clients can connect meanwhile. The service is created before the activity so the
 * screen finds it already running.
 */
package com.evmenex.telnetd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.evmenex.ui.TelnetdSetting;

/**
 * Starts the app on Robolectric, the Android host here, doing the host's part and no more:
 * mvn -B test -Dtest=RunApp -Drun.seconds=300
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void run() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard"); // a device has external storage
		// Android creates the service once TelnetdSetting asks for it with startForegroundService.
		Robolectric.buildService(TelnetdService.class).create().startCommand(0, 1);
		// The launcher starts the settings screen.
		TelnetdSetting screen = Robolectric.buildActivity(TelnetdSetting.class).setup().get();
		// Runs everything posted to the main looper during setup, such as any first-run dialog,
		// before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = screen.findViewById(R.id.telnetdSettingList);
		// Rows are built straight from the adapter with no convert view, so every position is
		// rendered even if the list has not laid it out. A row with itemTextTitle is a section
		// heading; the rest are title and value pairs.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.itemTextTitle);
			if (title != null) System.out.println("== " + title.getText());
			else System.out.println(i + ". " + text(row, R.id.itemTitle) + ": " + text(row, R.id.itemText));
		}
		save(screen.getWindow().getDecorView(), "target/telnetd-screen.png");
		// Only the latest dialog is reported; an earlier dialog still open would not be printed or
		// saved.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + text(dialog.getWindow().getDecorView(), R.id.adg_title_text)
					+ ": " + text(dialog.getWindow().getDecorView(), R.id.adg_message));
			save(dialog.getWindow().getDecorView(), "target/telnetd-dialog.png");
		}

		// Defaults to 0, so a plain test run returns right after the snapshots.
		int seconds = Integer.getInteger("run.seconds", 0);
		// Each pass moves the fake main-looper clock one second and also sleeps one real second.
		// Delayed posts then fire on schedule while socket threads get wall-clock time. The state
		// is printed every tenth second.
		for (int i = 0; i < seconds; i++) {
			if (i % 10 == 0) System.out.println("Listening on " + TelnetdService.lastState);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(1000);
		}
	}

	/**
	 * Returns an empty string when the view has no such child, so rows or dialogs lacking a field
	 * still print.
	 */
	static String text(View view, int id) {
		TextView text = view.findViewById(id);
		return text == null ? "" : text.getText().toString();
	}

	static void save(View view, String path) throws IOException {
		// The view must already be laid out; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
