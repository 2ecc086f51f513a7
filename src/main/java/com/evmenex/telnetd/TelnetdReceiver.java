/*
 * Starts the telnetd service after the device boots, but only when the autoStart setting equals 1.
 * If TelnetdService has no shared settings object yet, one is created before autoStart is read.
 */
package com.evmenex.telnetd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.settings.store.DefaultSettings;

public class TelnetdReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			if(TelnetdService.settings == null)
				TelnetdService.settings = new DefaultSettings(context);
			if(DefaultSettings.autoStart != 1) return;
			Intent service   = new Intent();
		    // The service is addressed by action plus this app's package, which makes the intent
		    // explicit.
		    service.setAction("com.evmenex.telnetd.TelnetdService");
		    service.setPackage(context.getPackageName());
		    try{
		    	// From O on, an app targeting O or later must use startForegroundService for a
		    	// start like this from the background; any exception from either start is ignored,
		    	// and the log line still runs.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
		    		context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O)
		    		context.startForegroundService(service);
		    	else context.startService(service);
		    }catch(Exception xx){}
		    Log.i("_ADJNI_", "TelnetdReceiver(starting telnetd)");
		}	
	}
}
