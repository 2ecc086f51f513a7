package com.evmenex.droidsender.doodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evmenex.droidsender.delegate.DoodleLayoutRes;

@RunWith(RobolectricTestRunner.class)
public class DoodleMenuTest {
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	DoodleMenu menu;
	Activity activity;

	/** Records each listener call as "name value". */
	class Recorder implements DoodleMenu.DoodleMenuListener, DoodleControls.ControllerKeyListener {
		public void onToolChanged(int tool) { calls.add("tool " + tool); }
		public void onUndo() { calls.add("undo"); }
		public void onRedo() { calls.add("redo"); }
		public void onColorChanged(int color) { calls.add("color " + color); }
		public void onSizeChanged(int width) { calls.add("size " + width); }
		public void onKeyPressed(int keyCode) { calls.add("key " + keyCode); }
		public void onToolbarToggled(int show) { calls.add("toolbar " + show); }
		public void onToolbarClosed() { calls.add("closed"); }
		public void onLeft() { calls.add("left"); }
		public void onRight() { calls.add("right"); }
		public void onUp() { calls.add("up"); }
		public void onDown() { calls.add("down"); }
		public void onCenter() { calls.add("center"); }
	}

	@Before
	public void setUp() {
		DoodleMenu.selectedToolIndex = 2;
		DoodleMenu.selectedColor = Color.RED;
		DoodleMenu.selectedWidth = 0;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		menu = new DoodleMenu(activity, null);
		RelativeLayout root = new RelativeLayout(activity);
		root.addView(menu, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(root);
		menu.setDoodleMenuListener(new Recorder());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
		idle();
	}

	LinearLayout panelRow(int index) {
		return (LinearLayout) ((LinearLayout) menu.popup.contentLayout.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void sizeButtonOpensThePanelAndSendsTheCurrentChoice() {
		tap(menu.sizeButton);
		assertTrue(menu.popup.isShowing());
		assertTrue(menu.popup.isPanelShown());
		assertEquals(List.of("toolbar 1", "tool 2", "color " + Color.RED, "size " + menu.dpToPx(3)), calls);
		calls.clear();
		tap(menu.sizeButton);
		assertFalse(menu.popup.isShowing());
		assertEquals(List.of("toolbar 0"), calls);
	}

	@Test
	public void toolsColoursAndSizesReachTheListener() {
		tap(menu.sizeButton);
		calls.clear();
		LinearLayout tools = panelRow(0);
		for (int tool = 1; tool <= 5; tool++) tools.getChildAt(tool).performClick();
		assertEquals(List.of("tool 1", "tool 2", "closed", "undo", "redo"), calls);
		assertEquals(2, DoodleMenu.selectedToolIndex);

		tools.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, panelRow(1).getVisibility());
		assertEquals(View.VISIBLE, panelRow(2).getVisibility());
		calls.clear();
		panelRow(1).getChildAt(2).findViewById(DoodleLayoutRes.idColorFrame).performClick();
		panelRow(2).getChildAt(4).findViewById(DoodleLayoutRes.idSizeFrame).performClick();
		assertEquals(List.of("color " + Color.BLUE, "size " + menu.dpToPx(16)), calls);
		tools.getChildAt(0).performClick();
		assertEquals(View.GONE, panelRow(1).getVisibility());
		assertEquals(View.GONE, panelRow(2).getVisibility());
	}

	@Test
	public void colourButtonOpensTheBarWithItsKeys() {
		tap(menu.colorButton);
		assertTrue(menu.popup.isColorPanelShown());
		View bar = menu.popup.contentLayout.getChildAt(0);
		bar.findViewById(DoodleLayoutRes.idBarMenu).performClick();
		bar.findViewById(DoodleLayoutRes.idBarHome).performClick();
		bar.findViewById(DoodleLayoutRes.idBarBack).performClick();
		assertEquals(List.of("key 82", "key " + KeyEvent.KEYCODE_HOME, "key " + KeyEvent.KEYCODE_BACK), calls);
		tap(menu.colorButton);
		assertFalse(menu.popup.isShowing());
	}

	@Test
	public void dragMovesTheMenuWithinTheScreenAndASmallMoveIsATap() {
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		touch(menu.backButton, MotionEvent.ACTION_DOWN, 5, 5);
		touch(menu.backButton, MotionEvent.ACTION_MOVE, 40, 30);
		assertEquals(35, menu.getLeft());
		assertEquals(25, menu.getTop());
		touch(menu.backButton, MotionEvent.ACTION_MOVE, 5 + screenWidth, 5);
		assertEquals(screenWidth, menu.getRight());
		touch(menu.backButton, MotionEvent.ACTION_UP, 5 + screenWidth, 5);
		idle();
		assertTrue(calls.isEmpty());
		assertEquals(screenWidth - menu.getWidth(), ((ViewGroup.MarginLayoutParams) menu.getLayoutParams()).leftMargin);

		touch(menu.backButton, MotionEvent.ACTION_DOWN, 5, 5);
		touch(menu.backButton, MotionEvent.ACTION_MOVE, 12, 12);
		touch(menu.backButton, MotionEvent.ACTION_UP, 12, 12);
		assertEquals(List.of("key " + KeyEvent.KEYCODE_BACK), calls);
	}

	@Test
	public void directionPadSectors() throws Exception {
		DoodleControls.DirectionPad pad = new DoodleControls().new DirectionPad(activity, 4, 24, 10, 14, 13);
		pad.setOnControllerKeyListener(new Recorder());
		activity.addContentView(pad, new ViewGroup.LayoutParams(200, 200));
		idle();
		pad.layout(0, 0, 200, 200); // radius 96 around (100, 100): centre under 24, dead ring 24 to 48
		int[][] points = {{100, 30}, {100, 170}, {30, 100}, {170, 100}, {105, 105}, {100, 65}, {150, 50}, {50, 150}, {100, 199}};
		for (int[] p : points) {
			touch(pad, MotionEvent.ACTION_DOWN, p[0], p[1]);
			idle();
			touch(pad, MotionEvent.ACTION_UP, p[0], p[1]);
		}
		assertEquals(List.of("up", "down", "left", "right", "center"), calls);

		// A long press repeats until the gesture ends, also when a parent cancels it.
		touch(pad, MotionEvent.ACTION_DOWN, 100, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(300);
		touch(pad, MotionEvent.ACTION_CANCEL, 100, 30);
		Thread.sleep(200);
		int count = calls.size();
		Thread.sleep(300);
		assertTrue(count > 6); // the press and at least one repeat
		assertEquals(count, calls.size());
	}
}
