/*
 * Lets the user enter a new listening port and store it through the TelnetdSetting activity that
 * opened the dialog. The constructor sizes the window, and initViews wires the numeric input, its
 * key handling and the confirm button. Taps and focus changes on the input toggle the soft
 * keyboard after 200 ms. Confirm parses and range-checks the number, clears the activity's
 * portDialog reference and closes the dialog. Only a value that differs from DefaultSettings.port
 * is saved; the activity is then refreshed, and service parameters are queued or the app exits
 * depending on the service state.
 */
package com.evmenex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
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

public class PortDialog extends Dialog implements View.OnClickListener,
View.OnFocusChangeListener
{
	private EditText portInput = null;
	private Button confirmButton = null;

	private Context context = null;
	
	/**
	 * Records the keyboard state after the last toggle, so a tap on the input flips it.
	 */
	private boolean keyboardShown = false;

	public PortDialog(Context context, int w, int h, int layout, int theme)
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
		// Height is 7 rows of item text plus 15 pixels; itemTextSize 40 gives 295.
		lp.height = TelnetdSetting.itemTextSize * 6 + TelnetdSetting.itemTextSize + 15;

		lp.gravity = Gravity.CENTER;

		window.setWindowAnimations(R.style.About_dialog);//设置窗口弹出动画

		window.setAttributes(lp);

		setCanceledOnTouchOutside(true);

		((TextView)findViewById(R.id.port_title_text)).setText(context.getString(R.string.port_dialog_title));

		initViews();
	}

	private void initViews()
	{
		confirmButton = findViewById(R.id.PortConfirm);
		confirmButton.setText(R.string.alertdlg_confirm);
		confirmButton.setOnClickListener(this);

		portInput = findViewById(R.id.PortInput);
		// The number input type keeps the text to digits but places no limit on their count, which
		// is why parsing below can still overflow an int.
		portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		portInput.setOnClickListener(this);
		portInput.setOnFocusChangeListener(this);

		// On key-down, Up, Down, Back and Escape move focus to the confirm button and are
		// consumed, so Back does not close the dialog while the input has focus.
		portInput.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if(event.getAction()==KeyEvent.ACTION_DOWN && (
						keyCode==KeyEvent.KEYCODE_DPAD_UP 	       ||
						keyCode==KeyEvent.KEYCODE_DPAD_DOWN        ||
						keyCode==KeyEvent.KEYCODE_BACK			   ||
						keyCode==KeyEvent.KEYCODE_ESCAPE)) {
						confirmButton.requestFocus();
						return true;
					}
					return false;
				}
			});
		
		portInput.requestFocus();
	}

	/**
	 * Returns early once portDialog has been cleared by confirm, so delayed toggles after closing
	 * do nothing; exceptions are swallowed.
	 */
	private void toggleSoftInput(Context context, EditText editText, boolean shown)
	{
		try {
			if (context == null || ((TelnetdSetting)context).portDialog == null) {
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
			case R.id.PortInput:
				{
					new Handler().postDelayed(new Runnable(){
							@Override
							public void run()
							{
								toggleSoftInput(context, portInput, !keyboardShown);
							}
						}, 200);
				}
				break;
		
			case R.id.PortConfirm:
				{				
					String portStr = portInput.getText().toString();
					// Starting from the stored port means empty input ends equal to it, so nothing
					// is saved.
					int port = DefaultSettings.port;
					
					if (portStr != null && portStr.length() > 0)
					{
						try {
							port = Integer.parseInt(portStr);
						} catch (NumberFormatException e) {
							// too many digits for an int: treat as an invalid port
							port = -1;
						}
						
						// Accepted ports are 1025 to 65535 except 5555. For example, "80" and
						// "70000" each show the warning and revert, and "99999999999" overflows to
						// -1 and is rejected the same way.
						if (port <= 1024 || port >= 65536 || port == 5555) {
							TelnetdService.showToast(context.getString(R.string.set_port_toast_wrong));
							port = DefaultSettings.port;
						}
						
					}
	
					((TelnetdSetting)context).portDialog = null;
					cancel();
					dismiss();	
	
					if (port != DefaultSettings.port)
					{				
						((TelnetdSetting)context).config.setPort(port);
						TelnetdService.showToast(context.getString(R.string.set_port_toast_saved));
						((TelnetdSetting)context).refreshViews(false);
						
						// A non-zero service state queues parameters 1, 1 to the service; a zero
						// state exits the app.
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
			case R.id.PortInput:
				new Handler().postDelayed(new Runnable(){
						@Override
						public void run()
						{
							// Unlike the password dialog, there is no check here; the early return
							// inside toggleSoftInput covers a closed dialog.
							toggleSoftInput(context, portInput, hasFocus);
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
