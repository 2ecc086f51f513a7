/*
 * Checks the toasts shown through ToastHelper and TelnetdService.showToast. With overlay
 * permission, the text appears in a single window added to the window manager, placed by one of
 * nine styles and removed after its duration. Without permission, an ordinary Toast is shown
 * instead. ToastHelper keeps its window manager, layout params, toast, handler and last style in
 * static fields, so setUp resets them by reflection and creates a fresh service to act as the
 * context before each test.
 */
package com.evmenex.telnetd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.settings.store.DefaultSettings;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {
	Context service;
	ServiceController<TelnetdService> controller;
	/**
	 * tsize_large in pixels: the margin expected between the toast and the screen edges.
	 */
	int pad;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resetting every static field keeps a window, view or timer left by an earlier test from
		// being reused.
		for (String name : new String[] {"windowManager", "layoutParams", "toast", "handler"}) set(name, null);
		set("shown", false);
		set("lastStyle", -1);
		set("lastLayoutId", -1);
		TelnetdService.settings = null;
		TelnetdService.stoppedFlag = false;
		new DefaultSettings(app).setPort(TelnetdAppTest.freePort());
		controller = Robolectric.buildService(TelnetdService.class).create();
		service = controller.get();
		pad = (int) app.getResources().getDimension(R.dimen.tsize_large);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	static void set(String name, Object value) throws Exception {
		// The fields are static, so null stands in for the instance.
		Field field = ToastHelper.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object get(String name) throws Exception {
		Field field = ToastHelper.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	List<View> overlays() throws Exception {
		// windowManager is only set after a toast has been shown, so this must follow a show call.
		return ((ShadowWindowManagerImpl) Shadow.extract(get("windowManager"))).getViews();
	}

	static String text(View toastView) {
		return ((TextView) toastView.findViewById(R.id.tv_toast)).getText().toString();
	}

	@Test
	public void serviceToastShowsUpdatesAndHidesItsOverlay() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		TelnetdService.showToast("first");
		shadowOf(Looper.getMainLooper()).idle();
		View view = overlays().get(0);
		assertEquals("first", text(view));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) get("layoutParams");
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

		// The second call, at 1000 ms, reuses the same view and restarts the 2000 ms timer. At
		// 2500 ms the overlay is still there, though the first call alone would have ended at 2000
		// ms; it is gone by 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		TelnetdService.showToast("second");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, overlays().size());
		assertSame(view, overlays().get(0));
		assertEquals("second", text(view));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, overlays().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void nineStylesPlaceTheToast() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		int[] gravity = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT,
				Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT};
		// Styles 1 to 9 run in rows of three, top to bottom and left to right. The middle column
		// (style % 3 == 2) has x 0, the middle row (4 to 6) has y 0, and the rest are inset by
		// pad. For example, style 6 is CENTER_VERTICAL|RIGHT with x pad and y 0.
		for (int style = 1; style <= 9; style++) {
			ToastHelper.show(service, style, false, "style " + style, 2000);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) get("layoutParams");
			assertEquals("gravity " + style, gravity[style - 1], params.gravity);
			assertEquals("x " + style, style % 3 == 2 ? 0 : pad, params.x);
			assertEquals("y " + style, style >= 4 && style <= 6 ? 0 : pad, params.y);
			// Each new style reuses the one overlay window instead of adding another.
			assertEquals(1, overlays().size());
			assertEquals("style " + style, text(overlays().get(0)));
		}
	}

	@Test
	public void landscapeToastTakesTheWidthAndAQuarterOfTheHeight() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		ToastHelper.show(service, 5, true, "wide", 2000);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) get("layoutParams");
		WindowManager wm = (WindowManager) get("windowManager");
		int sw = wm.getDefaultDisplay().getWidth(), sh = wm.getDefaultDisplay().getHeight();
		assertEquals(0, params.x);
		// In landscape the toast spans the width less pad and a quarter of the height. A 1080 by
		// 1920 screen has 2073600 pixels, which is above 1000*1024, so the padding is 20 there;
		// smaller screens get 15.
		assertEquals(sw - pad, params.width);
		assertEquals(sh / 4, params.height);
		View layout = overlays().get(0).findViewById(R.id.layout_toast);
		assertEquals(sw * sh > 1000 * 1024 ? 20 : 15, layout.getPaddingLeft());
		float size = ((TextView) overlays().get(0).findViewById(R.id.tv_toast)).getTextSize();
		// The text size is 30 scaled pixels, converted with scaledDensity.
		assertEquals(30 * service.getResources().getDisplayMetrics().scaledDensity, size, 0.01);
	}

	@Test
	public void withoutOverlayPermissionTheDelegateShowsIt() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		TelnetdService.showToast("delegated");
		shadowOf(Looper.getMainLooper()).idle();
		Toast shown = ShadowToast.getLatestToast();
		assertEquals("delegated", text(shown.getView()));
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, shown.getGravity());
		assertTrue(overlays().isEmpty());
		// hide must also cancel the delegated Toast when no overlay window is in use.
		ToastHelper.hide();
		assertTrue(shadowOf(shown).isCancelled());
	}
}
