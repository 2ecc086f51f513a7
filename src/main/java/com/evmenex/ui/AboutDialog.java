/*
 * Shows a centered, 80% opaque dialog whose text views are filled from string resources plus
 * values read from TelnetdService. The constructor sizes the window from
 * TelnetdSetting.itemTextSize, applies the layout and animation, then calls initViews and bindText
 * in that order. bindText writes through the fields that initViews looks up. The website line is
 * filled but hidden.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evmenex.telnetd.R;
import com.evmenex.telnetd.TelnetdService;

public class AboutDialog extends Dialog
{

	private TextView versionInfo = null;
	private TextView developer = null;
	private TextView feedback = null;
	private TextView website = null;
	private TextView ipAddr = null;

	private Context context = null;

	/**
	 * context must be an Activity, or the cast used to read the screen width throws
	 * ClassCastException; w and h are not read.
	 */
	public AboutDialog(Context context, int w, int h, int layout, int theme)
	{		
		super(context, theme);

		this.context = context;

		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		this.setContentView(layout);
		lp = window.getAttributes();
		lp.alpha = 0.8f;
		
		int screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		
		// Width grows with item text size and is capped 20 pixels short of the screen:
		// itemTextSize 40 gives 10 + 720 = 730, which on a 720-wide screen reaches 700 and is cut
		// to 700.
		lp.width  = 10 + TelnetdSetting.itemTextSize*18;
		if(lp.width>=screenWidth-20)
			lp.width = screenWidth-20;
		// Height is 9 rows of item text plus 25 pixels, so itemTextSize 40 gives 385.
		lp.height = 10 + TelnetdSetting.itemTextSize*8 + TelnetdSetting.itemTextSize + 15;

		lp.gravity = Gravity.CENTER;		
		window.setWindowAnimations(R.style.About_dialog);//设置窗口弹出动画
		// The size, alpha and gravity set on lp take effect only once they are handed back to the
		// window here.
		window.setAttributes(lp);
		
		setCanceledOnTouchOutside(true);

		((TextView)findViewById(R.id.about_title_text)).setText(context.getString(R.string.about_dialog_title));
		
		// initViews must come first, because bindText calls setText on the fields it assigns.
		initViews();
		bindText();
	}
	
	/**
	 * Returns an empty string when TelnetdService.appInfo has not been set.
	 */
	private String getVersionInfo()
	{
		if(TelnetdService.appInfo!=null)
			return TelnetdService.appInfo.getVersion();
		else return "";
	}

	private void initViews()
	{
		versionInfo = findViewById(R.id.VersionInfo);
		developer = findViewById(R.id.Developer);
		feedback = findViewById(R.id.Feedback);
		website = findViewById(R.id.Website);
		ipAddr = findViewById(R.id.Ipaddr);
	}

	private void bindText()
	{
		String sVersionInfo = context.getString(R.string.about_dialog_versioninfo)
			  + getVersionInfo();
		String sDeveloper = context.getString(R.string.about_dialog_developer);
		String sFeedback = context.getString(R.string.about_dialog_feedback);
		String sWebsite = context.getString(R.string.about_dialog_website);
		// lastState is joined by string concatenation, so a null value shows as the text "null".
		String sIpaddr = context.getString(R.string.about_dialog_ipaddr) + TelnetdService.lastState;

		versionInfo.setText(sVersionInfo);
		developer.setText(sDeveloper);
		feedback.setText(sFeedback);
		website.setText(sWebsite);
		// The text is still set, but GONE removes the view from the layout, so it takes no space.
		website.setVisibility(View.GONE);
		ipAddr.setText(sIpaddr);
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key handling is left to Dialog, so Back cancels the dialog as usual.
		return super.onKeyDown(keyCode, event);
	}

}
