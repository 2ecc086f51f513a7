/*
 * Shows a centered, 80% opaque help dialog whose width steps down with the screen width and whose
 * height is half the screen plus 100 pixels. Only the title is set in code; the rest of the
 * content comes from the layout passed in.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmenex.telnetd.R;

public class HelpDialog extends Dialog
{
	private Context context = null;

	public HelpDialog(Context context, int w, int h, int layout, int theme)
	{		
		super(context, theme);

		this.context = context;

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		this.setContentView(layout);
		lp = window.getAttributes();
		lp.alpha = 0.8f;

		// The cast requires context to be an Activity; w and h are not read.
		int screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		// Wider screens get wider margins: 1440 gives 1238, 1080 falls to the next branch and
		// gives 978, 800 gives 758, and 480 gives 478.
		if(screenWidth>1080) {
			lp.width = screenWidth - 202;
		} else
		if(screenWidth>800) {
			lp.width = screenWidth - 102;
		} else
		if(screenWidth>480) {
			lp.width = screenWidth - 42;			
		} else {
			lp.width = screenWidth - 2;						
		}

		// Only the last branch can trip this cap, since screenWidth - 2 always exceeds screenWidth
		// - 20; for example, 480 becomes 460.
		if(lp.width>=screenWidth-20)
			lp.width = screenWidth-20;

		int screenHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
		
		// A screen 1920 pixels tall gives a 1060-pixel dialog.
		lp.height = screenHeight/2 + 100;

		lp.gravity = Gravity.CENTER;

		window.setWindowAnimations(R.style.About_dialog);//设置窗口弹出动画

		window.setAttributes(lp);
		
		setCanceledOnTouchOutside(true);

		((TextView)findViewById(R.id.help_title_text)).setText(context.getString(R.string.help_dialog_title));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

}
