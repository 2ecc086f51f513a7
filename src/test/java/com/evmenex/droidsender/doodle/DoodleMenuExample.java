package com.evmenex.droidsender.doodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.evmenex.droidsender.delegate.DoodleLayoutRes;

/**
 * An example of the doodle menu in a host's layout, driven by touch:
 * mvn -B test -Dtest=DoodleMenuExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleMenuExample {
	/** The host: an Activity whose layout holds a DoodleMenu, with a listener that prints each call. */
	public static class HostActivity extends Activity {
		DoodleMenu menu;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			RelativeLayout layout = new RelativeLayout(this);
			menu = new DoodleMenu(this, null);
			layout.addView(menu);
			setContentView(layout);
			menu.setDoodleMenuListener(new DoodleMenu.DoodleMenuListener() {
				public void onToolChanged(int selectedToolIndex) { System.out.println("onToolChanged " + selectedToolIndex); }
				public void onUndo() { System.out.println("onUndo"); }
				public void onRedo() { System.out.println("onRedo"); }
				public void onColorChanged(int selectedColor) { System.out.printf("onColorChanged #%08x%n", selectedColor); }
				public void onSizeChanged(int selectedWidth) { System.out.println("onSizeChanged " + selectedWidth); }
				public void onKeyPressed(int keyCode) { System.out.println("onKeyPressed " + keyCode); }
				public void onToolbarToggled(int show) { System.out.println("onToolbarToggled " + show); }
				public void onToolbarClosed() { System.out.println("onToolbarClosed"); }
			});
		}
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(String what, View view, float x, float y) {
		System.out.println("-- tap " + what);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void tap(String what, View view) {
		tap(what, view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Test
	public void run() throws Exception {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		DoodleMenu menu = activity.menu;
		shadowOf(Looper.getMainLooper()).idle();

		tap("size button", menu.sizeButton);
		LinearLayout panel = (LinearLayout) menu.popup.contentLayout.getChildAt(0);
		LinearLayout tools = (LinearLayout) panel.getChildAt(0);
		tap("tool 0 (colour and size rows)", tools.getChildAt(0));
		tap("drawing tool 1", tools.getChildAt(1));
		tap("colour 3", ((LinearLayout) panel.getChildAt(1)).getChildAt(3).findViewById(DoodleLayoutRes.idColorFrame));
		tap("size 2", ((LinearLayout) panel.getChildAt(2)).getChildAt(2).findViewById(DoodleLayoutRes.idSizeFrame));
		tap("undo", tools.getChildAt(4));
		save(activity.getWindow().getDecorView(), menu.popup.getContentView(), "target/doodle-menu.png");

		tap("colour button (bottom bar)", menu.colorButton);
		View pad = ((LinearLayout) menu.popup.contentLayout.findViewById(DoodleLayoutRes.idPadContainer)).getChildAt(0);
		tap("pad up", pad, pad.getWidth() / 2f, pad.getHeight() / 4f);

		System.out.println("-- drag the menu by (100, 80)");
		touch(menu.backButton, MotionEvent.ACTION_DOWN, 10, 10);
		touch(menu.backButton, MotionEvent.ACTION_MOVE, 110, 90);
		touch(menu.backButton, MotionEvent.ACTION_UP, 110, 90);
		System.out.println("menu now at (" + menu.getLeft() + ", " + menu.getTop() + ")");
	}

	/** Saves the screen with the popup drawn beside the menu. */
	static void save(View screen, View popup, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		int[] at = new int[2];
		popup.getLocationOnScreen(at);
		canvas.translate(at[0], at[1]);
		popup.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
