/*
 * Lets the user enter a password of up to 10 characters and store it through the TelnetdSetting
 * activity that opened the dialog. The constructor sizes the window, and initViews wires the
 * masked input, its key handling and the confirm button. When the stored password is non-empty and
 * the native library is loaded, initViews pre-fills the input through TelnetdService.cd with mode
 * 0. Clicks and focus changes on the input toggle the soft keyboard after 200 ms. Confirm converts
 * the text, clears the activity's passwdDialog reference, closes the dialog, and saves only a
 * changed value, then refreshes the activity and queues service parameters or exits depending on
 * the service state.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.store.DefaultSettings;
import com.evmenex.droidsender.delegate.DoodleLayoutRes;
import com.evmenex.telnetd.R;
import com.evmenex.telnetd.TelnetdService;

public class PasswdDialog extends Dialog implements View.OnClickListener,
View.OnFocusChangeListener
{
	private EditText passwdInput = null;
	private Button confirmButton = null;

	private Context context = null;
	
	/**
	 * Records the keyboard state after the last toggle, so a tap on the input flips it instead of
	 * always showing it.
	 */
	private boolean keyboardShown = false;

	/**
	 * context must be the TelnetdSetting activity: the constructor casts it to Activity, and
	 * onClick casts it to TelnetdSetting.
	 */
	public PasswdDialog(Context context, int w, int h, int layout, int theme)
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

		lp.width  = 10 + TelnetdSetting.itemTextSize*18;
		if(lp.width>=screenWidth-20)
			lp.width = screenWidth-20;
		// Height is 7 rows of item text plus 15 pixels, so itemTextSize 40 gives 295.
		lp.height = TelnetdSetting.itemTextSize * 6 + TelnetdSetting.itemTextSize + 15;

		lp.gravity = Gravity.CENTER;

		window.setWindowAnimations(R.style.About_dialog);//设置窗口弹出动画
		window.setAttributes(lp);

		setCanceledOnTouchOutside(true);

		((TextView)findViewById(R.id.passwd_title_text)).setText(context.getString(R.string.passwd_dialog_title));

		initViews();
	}

	private void initViews()
	{
		confirmButton = findViewById(R.id.PasswdConfirm);
		confirmButton.setText(R.string.alertdlg_confirm);
		confirmButton.setOnClickListener(this);

		passwdInput = findViewById(R.id.PasswdInput);
		passwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Typing is capped at 10 characters, matching the 1–10 range accepted in onClick.
		InputFilter[] inputFilters = { new InputFilter.LengthFilter(10) };
		passwdInput.setFilters(inputFilters);
		passwdInput.setOnClickListener(this);
		passwdInput.setOnFocusChangeListener(this);

		passwdInput.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// On key-down, Up, Down, Back and Escape move focus to the confirm button and
					// are consumed, so Back does not close the dialog while the input has focus.
					// The resulting focus loss then hides the keyboard through onFocusChange.
					if(event.getAction()==KeyEvent.ACTION_DOWN && (
						keyCode==KeyEvent.KEYCODE_DPAD_UP		   ||
						keyCode==KeyEvent.KEYCODE_DPAD_DOWN 	   ||
						keyCode==KeyEvent.KEYCODE_BACK			   ||
						keyCode==KeyEvent.KEYCODE_ESCAPE)) {
						confirmButton.requestFocus();
						return true;
					}
					return false;
				}
			});

		passwdInput.requestFocus();

		// cd is only called when nativeLoaded is true, and an empty stored password leaves the
		// field blank.
		if (DefaultSettings.password.length() > 0 && TelnetdService.nativeLoaded)
		{
			passwdInput.setText(TelnetdService.cd(DefaultSettings.password, 0));
		}
	}
	
	/**
	 * Returns early once the activity's passwdDialog is null, which confirm sets before closing,
	 * so delayed calls after closing do nothing. Any exception, including a failed cast of
	 * context, is swallowed.
	 */
	private void toggleSoftInput(Context context, EditText editText, boolean shown)
	{
		try {
			if (context == null || ((TelnetdSetting)context).passwdDialog == null) {
				return;
			}
			if(shown) {
				keyboardShown = true;		
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			    InputMethodManager inputManager = (InputMethodManager)
			    context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputManager.showSoftInput(editText, 0);				
			} else {
				keyboardShown = false;
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);				
			    InputMethodManager inputManager = (InputMethodManager)
			    context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputManager.hideSoftInputFromWindow(editText.getWindowToken(),0);
			}
		} catch(Exception e)
		{			
		}
	}	

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.PasswdInput:
				{
					// The Handler binds to the calling thread's looper, here the UI thread, and
					// the 200 ms delay runs the toggle after the click has been handled.
					new Handler().postDelayed(new Runnable(){
							@Override
							public void run()
							{
								toggleSoftInput(context, passwdInput, !keyboardShown);
							}
						}, 200);
				}
				break;
			case R.id.PasswdConfirm:
				{
					String passwd = passwdInput.getText().toString();
					String oldPasswd = DefaultSettings.password;
	
					// Input of 1 to 10 characters goes through cd with mode 1; without the native
					// library it keeps the old password. Longer input warns and keeps the old
					// password. Empty input clears the password.
					if (passwd != null && (passwd.length() > 0 && passwd.length() <= 10))
					{
						if(TelnetdService.nativeLoaded)
						{
							passwd = TelnetdService.cd(passwd, 1);
						}
						else
							passwd = oldPasswd;
					}
					else if(passwd != null && (passwd.length() > 10))
					{
						TelnetdService.showToast(context.getString(R.string.set_passwd_toast_wrong));
						passwd = oldPasswd;
					}
					else if(passwd == null || passwd.length() == 0)
					{
						passwd = "";
					}
	
					((TelnetdSetting)context).passwdDialog = null;
					cancel();
					dismiss();
	
					// Nothing is saved or restarted when the result equals the stored password,
					// which includes the too-long case and a missing native library.
					if (passwd != null && passwd.compareTo(DefaultSettings.password) != 0)
					{
						((TelnetdSetting)context).config.setPassword(passwd);
						
						// The extra warning is shown only when a non-empty password was set;
						// clearing it shows only the saved toast.
						if(passwd.length() > 0)
							TelnetdService.showToast(context.getString(R.string.set_passwd_toast_warn));
						
						TelnetdService.showToast(context.getString(R.string.set_passwd_toast_saved));
						((TelnetdSetting)context).refreshViews(false);
						
						// A non-zero state from getServiceState queues parameters 1, 1 to the
						// service; a zero state exits the app instead.
						if(DoodleLayoutRes.getServiceState(context)!=0)
						{
							TelnetdService.queueParams(1,1);
						}
						else
						{
							((TelnetdSetting)context).exitApp();
						}
					}
				}
				break;
			default:
				break;
		}
		
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		switch(view.getId())
		{
			case R.id.PasswdInput:
				new Handler().postDelayed(new Runnable(){
						@Override
						public void run()
						{
							if (context == null || ((TelnetdSetting)context).passwdDialog == null) {
								return;
							}
							
							// hasFocus is captured as it was when focus changed, so a later change
							// posts its own runnable with the newer value.
							toggleSoftInput(context, passwdInput, hasFocus);
						}
						}, 200);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

}
