package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DoodleButton extends RelativeLayout {

	private OnTouchListener touchListener = null;
	
	public DoodleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The callback's return value is ignored. The event always goes on to the layout's own
		// touch handling.
		if(touchListener!=null)
			touchListener.onTouch(this, event);
		return super.onTouchEvent(event);
	}
	
	public void setOnTouchCallback(OnTouchListener listener)
	{
		touchListener = listener;
	}
}
