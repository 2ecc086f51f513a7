package com.evmenex.droidsender.delegate;

import android.graphics.Bitmap;

public class ami {
	/**
	 * All arguments are ignored, and the instance keeps no state.
	 */
	public ami(int nId, String title, String path, String fmt, Bitmap image)
	{
	}
}
