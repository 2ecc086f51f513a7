package com.evmenex.telnetd;

import android.content.Context;

public class AppInfo {
	private final Context context;

	public AppInfo(Context context) {
		this.context = context;
	}

	/** The app's versionName, or "" when the package can't be read. */
	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
