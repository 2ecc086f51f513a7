/*
 * Shows a single text message with the logo at one of nine screen positions for a given time, then
 * hides it. All state is static and shared; showToast and hideRunnable change it while holding
 * lock. The message is drawn as an overlay window through WindowManager, or through
 * DoodleLayoutRes when overlay drawing is not permitted, or as a plain Toast when no WindowManager
 * is available. hideRunnable counts the time down in 500 ms steps and then calls hide.
 */
package com.evmenex.telnetd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmenex.droidsender.delegate.DoodleLayoutRes;

public class ToastHelper {
	/**
	 * Always uses the telnetd_toast layout; style picks the position, and null or empty text may
	 * hide instead of showing.
	 */
	public static void show(Context context, int style, boolean landscape, String text, int time) {
		showToast(context, R.layout.telnetd_toast, style, landscape, text, time);
	}
	
	/**
	 * Clears the delegate overlay when that path is active, then removes the overlay view or
	 * cancels the toast; errors are ignored and shown is reset either way, so the next show adds
	 * the view again.
	 */
	public static void hide() {
		try {
			if(useDelegate) DoodleLayoutRes.updateOverlay(delegateId, null, "", 0, null, 0, 0, 0);
			if (toast != null) {
				if(windowManager != null && layoutParams != null) {
					View view = toast.getView();
					windowManager.removeView(view);
				}
				else toast.cancel();
			}
		} catch (Exception xx) {}
		shown = false;
	}
	
	@SuppressLint("InflateParams")
	private static void showToast(Context context, int layoutId, int style, boolean landscape, String text, int time) {
		if(context == null) return;
		// Created once and reused; the handler runs on the main looper, so hideRunnable touches
		// views on the UI thread.
		if(handler == null) handler = new Handler(context.getMainLooper());
		if(windowManager == null)
			windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null && layoutParams == null)
			layoutParams  = new WindowManager.LayoutParams();
		synchronized(lock) {
			// Without overlay permission the toast view is shown through the delegate.
			useDelegate = false;
			// This is decided anew on every call and applies only on M or later when the app
			// targets M or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M &&
					!DoodleLayoutRes.canDrawOverlays(context.getApplicationContext())) useDelegate = true;
			if(text == null || text.length() == 0) {
				// Empty text hides only when it matches the style and orientation last shown, so a
				// clear request for another position leaves the current message up.
				if(lastLandscape == landscape && lastStyle == style) hide();
				return;
			}			
			try {
				// Cancelling the pending countdown lets this call restart it below with the new
				// time.
				handler.removeCallbacks(hideRunnable);
			} catch (Exception xx) {}
			int sw = 0, sh = 0, rot = 0;
			try {
				sw = windowManager.getDefaultDisplay().getWidth();
				sh = windowManager.getDefaultDisplay().getHeight();
				rot = windowManager.getDefaultDisplay().getRotation();
				// Rotation is folded to 0 or 1, since ROTATION_90 is already 1, so turning the
				// device by 180 degrees does not force a rebuild while a quarter turn does.
				if(rot == Surface.ROTATION_180) rot = 0;
				else if (rot == Surface.ROTATION_270) rot = 1;
			}catch (Exception xx) {}

			int pad = (int)context.getResources().getDimension(R.dimen.tsize_large);
			// Gravity and edge offsets for the nine screen positions
			int grav;
			// Styles map row by row onto a 3x3 grid: 1 to 3 top, 4 to 6 middle, 7 to 9 bottom;
			// anything else falls back to top-left.
			switch (style) {
				case 1:
					grav = Gravity.TOP|Gravity.LEFT;
					break;
				case 2:
					grav = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
					break;
				case 3:
					grav = Gravity.TOP|Gravity.RIGHT;
					break;
				case 4:
					grav = Gravity.CENTER_VERTICAL|Gravity.LEFT;
					break;
				case 5:
					grav = Gravity.CENTER;
					break;
				case 6:
					grav = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
					break;
				case 7:
					grav = Gravity.BOTTOM | Gravity.LEFT;
					break;
				case 8:
					grav = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					break;
				case 9:
					grav = Gravity.BOTTOM | Gravity.RIGHT;
					break;
				default:
					grav = Gravity.TOP|Gravity.LEFT;
					break;
			}
			int padLeft;
			// Styles in the left and right columns (1, 3, 4, 6, 7, 9) get the pad as horizontal
			// offset, measured from the edge the gravity sticks to, while the middle column gets
			// 0.
			switch (style) {
				case 1:
				case 4:
				case 7:
					padLeft = pad;
					break;
				case 3:
				case 6:
				case 9:
					padLeft = pad;
					break;
				default:
					padLeft = 0;
					break;
			}
			int padTop;
			// Likewise the top and bottom rows get the pad as vertical offset, and the middle row
			// gets none.
			switch (style) {
				case 1:
				case 2:
				case 3:
					padTop = pad;
					break;
				case 7:
				case 8:
				case 9:
					padTop = pad;
					break;
				default:
					padTop = 0;
					break;
			}
			// A change of layout, position, orientation flag or folded rotation discards the old
			// view, so it is rebuilt with the new gravity and size.
			if (lastLayoutId != layoutId || lastStyle != style ||
							lastLandscape != landscape || lastRotation != rot) {
				hide();
				toast = null;
			}
			if (toast == null){
				toast = new Toast(context);
				toast.setGravity(grav, padLeft, padTop);
				View view = LayoutInflater.from(context).inflate(layoutId, null);
				toast.setView(view);
				if(windowManager != null && layoutParams != null) {
					layoutParams.x = padLeft;
					layoutParams.y = padTop;
					layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					layoutParams.height= WindowManager.LayoutParams.WRAP_CONTENT;
					// In landscape the message spans the screen width less one pad and a quarter
					// of the height, with no horizontal offset; 1920x1080 with a pad of 40 gives
					// 1880 by 270.
					if(landscape) {
						if(sw > 0 && sh > 0) {
							layoutParams.x = 0;
							layoutParams.width = sw - pad;
							layoutParams.height= (sh / 4);
						}
					}
					layoutParams.gravity = grav;
					// Neither touchable nor focusable, so input passes through to whatever lies
					// underneath.
					layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					layoutParams.format = PixelFormat.RGBA_8888;
					// Overlays need TYPE_APPLICATION_OVERLAY when targeting O or later; older
					// targets use TYPE_TOAST.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
						context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O)
						layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
					else layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				}
    		}

			View view = toast.getView();
			LinearLayout layout = view.findViewById(R.id.layout_toast);
			TextView textView = view.findViewById(R.id.tv_toast);

			// Padding grows on screens above 1000*1024 pixels: 1920x1080 gets 20 or 6, while
			// 1280x800 is exactly 1,024,000, not greater, and gets 15 or 4.
			int landscapePad = (sw * sh) > (1000 * 1024) ? 20 : 15;
			int portraitPad = (sw * sh) > (1000 * 1024) ? 6 : 4;
			if(useDelegate) { landscapePad = landscapePad * 4; portraitPad = portraitPad * 2; }
			if (landscape) layout.setPadding(landscapePad, landscapePad, landscapePad, landscapePad);
			else layout.setPadding(portraitPad, portraitPad, portraitPad, portraitPad);
			textView.setTextColor(Color.WHITE);
			textView.setText(text);
			if(landscape) {
				if(sw > 0 && sh > 0) textView.setTextSize(30);
			}
			
			ImageView imageView = view.findViewById(R.id.iv_toast);
			imageView.setImageResource(R.drawable.logo);

			// Remembered so the next call can tell whether the view must be rebuilt.
			lastLayoutId = layoutId;
			lastStyle = style;
			lastLandscape = landscape;
			lastRotation = rot;
			// Without the delegate the view is shown here and timed by hideRunnable; with it,
			// DoodleLayoutRes gets the text, time, view and position, and the id it returns is
			// kept for hide.
			if(!useDelegate) {
				// shown stops the same view from being added twice; it is set only after a
				// successful add and reset only by hide.
				if(!shown) {
					try {
						if(windowManager != null && layoutParams != null) windowManager.addView(view, layoutParams);
						else {
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();
						}
						shown = true;
					}catch (Exception xx) {}
				}
				// Restarts the countdown: with time 2000 the runnable fires at 500, 1000 and 1500
				// and hides at 2000, when remainingMs reaches 0; with 1200 it hides at 1500.
				remainingMs = time;
				handler.postDelayed(hideRunnable, hideDelayMs);
			}
			else delegateId = DoodleLayoutRes.updateOverlay(-1, context, text, time, view, grav, padLeft, padTop);
		}
	}
	
	private static Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				try {
					// Each run takes off one step; a plain Toast is shown again to stay up past
					// its own duration, while an overlay view simply stays added until hide.
					remainingMs -= hideDelayMs;
					if(toast != null && remainingMs > 0) {
						toast.getView();
						if(windowManager == null || layoutParams == null) {
							toast.show();
						}
						handler.postDelayed(hideRunnable, hideDelayMs);
					}
					else hide();
				}catch(Exception xx){hide();}
			}
		}
	};	
	
	/**
	 * Id from DoodleLayoutRes.updateOverlay, passed back by hide to clear that overlay.
	 */
	private static int delegateId = -1;
	private static boolean 				shown        		= false;
	private static WindowManager 		windowManager;
	private static WindowManager.LayoutParams layoutParams;
	private static Toast 				toast 				= null;
	private static boolean				useDelegate			= false;
	private static int 					lastStyle 			= -1;
	private static boolean 				lastLandscape 		= false;
	private static int                  lastLayoutId 		= -1;
	private static int					lastRotation		= -1;
	private static Handler 				handler;
	/**
	 * Step of the hide countdown in milliseconds.
	 */
	private static int 					hideDelayMs 		= 500;
	private static int 					remainingMs;
	private static final Object 		lock 				= new Object();
}
