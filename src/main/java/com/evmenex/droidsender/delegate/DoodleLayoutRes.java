package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.evmenex.telnetd.R;
import com.evmenex.telnetd.TelnetdService;

/**
 * The resources and host calls that the delegate and doodle classes take from the app that
 * carries them.
 */
public class DoodleLayoutRes {
	/** 0: no privacy row; 1: privacy row; 2: privacy row and the first-run privacy prompt. */
	public static int layoutMode = 2;

	public static int layoutDoodleMenu = R.layout.doodle_menu;
	public static int layoutToolItem = R.layout.doodle_tool_item;
	public static int layoutColorItem = R.layout.doodle_color_item;
	public static int layoutSizeItem = R.layout.doodle_size_item;
	public static int layoutBottomBar = R.layout.doodle_bottom_bar;

	public static int idButtonPanel = R.id.doodle_button_panel;
	public static int idSizeButton = R.id.doodle_size_button;
	public static int idColorButton = R.id.doodle_color_button;
	public static int idMenuButton = R.id.doodle_menu_button;
	public static int idHomeButton = R.id.doodle_home_button;
	public static int idBackButton = R.id.doodle_back_button;
	public static int idSizeIcon = R.id.doodle_size_icon;
	public static int idColorIcon = R.id.doodle_color_icon;
	public static int idMenuIcon = R.id.doodle_menu_icon;
	public static int idHomeIcon = R.id.doodle_home_icon;
	public static int idBackIcon = R.id.doodle_back_icon;
	public static int idToolButton = R.id.doodle_tool_button;
	public static int idToolFrame = R.id.doodle_tool_frame;
	public static int idToolIcon = R.id.doodle_tool_icon;
	public static int idColorHolder = R.id.doodle_color_holder;
	public static int idColorFrame = R.id.doodle_color_frame;
	public static int idColorSwatch = R.id.doodle_color_swatch;
	public static int idSizeHolder = R.id.doodle_size_holder;
	public static int idSizeFrame = R.id.doodle_size_frame;
	public static int idSizeDot = R.id.doodle_size_dot;
	public static int idPadContainer = R.id.doodle_pad_container;
	public static int idBarMenu = R.id.doodle_bar_menu;
	public static int idBarHome = R.id.doodle_bar_home;
	public static int idBarBack = R.id.doodle_bar_back;

	public static int drawableToolOptions = R.drawable.doodle_tool_options;
	public static int drawableToolSecondary = R.drawable.doodle_tool_secondary;
	public static int drawableToolPrimary = R.drawable.doodle_tool_primary;
	public static int drawableToolClose = R.drawable.doodle_tool_close;
	public static int drawableToolUndo = R.drawable.doodle_tool_undo;
	public static int drawableToolRedo = R.drawable.doodle_tool_redo;
	public static int drawableSelectionFrame = R.drawable.doodle_selection_frame;
	public static int drawableOpened = R.drawable.doodle_opened;
	public static int drawableSizeButton = R.drawable.doodle_size_button;
	public static int drawableColorButton = R.drawable.doodle_color_button;
	public static int drawableSizeDot = R.drawable.doodle_size_dot;

	public static int dimenPadSize = R.dimen.doodle_pad_size;
	public static int dimenPadInner = R.dimen.doodle_pad_inner;
	public static int dimenPadButton = R.dimen.doodle_pad_button;

	private static Toast	overlayToast;
	private static int		overlayId	= 0;

	/** Whether the app may draw over other apps. */
	public static boolean canDrawOverlays(Context context) {
		return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
	}

	public static boolean isPermissionGranted(Context context) {
		return canDrawOverlays(context);
	}

	/** Nonzero while TelnetdService runs, so that a changed setting can be queued to it. */
	public static int getServiceState(Context context) {
		return TelnetdService.runningFlag;
	}

	public static int getPendingState(Context context) {
		return getServiceState(context);
	}

	public static void applyAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/**
	 * Shows view as a Toast at the given gravity and offset, long or short by time, and returns its
	 * id. Empty text cancels the overlay with that id and returns -1.
	 */
	public static int updateOverlay(int id, Context context, String text, int time, View view, int gravity, int x, int y) {
		if (text == null || text.length() == 0) {
			if (overlayToast != null && id == overlayId) {
				overlayToast.cancel();
				overlayToast = null;
			}
			return -1;
		}
		if (overlayToast != null) overlayToast.cancel();
		overlayToast = new Toast(context);
		overlayToast.setView(view);
		overlayToast.setGravity(gravity, x, y);
		overlayToast.setDuration(time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		overlayToast.show();
		return ++overlayId;
	}
}
