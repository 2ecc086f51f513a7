/*
 * Application subclass that adds nothing beyond the default startup.
 */
package com.evmenex.telnetd;

import android.app.Application;

public class TelnetdApplication extends Application
{	
	@Override
    public void onCreate() {
		super.onCreate();
    }
}
