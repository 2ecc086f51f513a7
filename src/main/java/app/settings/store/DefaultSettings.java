package app.settings.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings over SharedPreferences. A new instance loads the stored values into the
 * static fields, and each setter changes the static field and stores it at once.
 */
public class DefaultSettings {
	public static int		telnetdEnabled	= 1;
	public static int		port			= 2323;
	/** Stored as TelnetdService.cd encodes it; "" for no password. */
	public static String	password		= "";
	public static int		adbdEnabled		= 0;
	public static int		adbdSuEnabled	= 0;
	public static int		autoStart		= 0;
	public static int		popupEnabled	= 0;
	public static boolean	screenOn		= false;
	public static int		grantedVersion	= 0;
	public static int		currentVersion	= 0;

	private final SharedPreferences prefs;

	public DefaultSettings(Context context) {
		prefs = context.getSharedPreferences("telnetd_settings", Context.MODE_PRIVATE);
		telnetdEnabled = prefs.getInt("telnetdEnabled", 1);
		port = prefs.getInt("port", 2323);
		password = prefs.getString("password", "");
		adbdEnabled = prefs.getInt("adbdEnabled", 0);
		adbdSuEnabled = prefs.getInt("adbdSuEnabled", 0);
		autoStart = prefs.getInt("autoStart", 0);
		popupEnabled = prefs.getInt("popupEnabled", 0);
		screenOn = prefs.getBoolean("screenOn", false);
		grantedVersion = prefs.getInt("grantedVersion", 0);
		try {
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
	}

	public void setTelnetdEnabled(int value) {
		telnetdEnabled = value;
		prefs.edit().putInt("telnetdEnabled", value).apply();
	}

	public void setPort(int value) {
		port = value;
		prefs.edit().putInt("port", value).apply();
	}

	public void setPassword(String value) {
		password = value;
		prefs.edit().putString("password", value).apply();
	}

	public void setAdbdEnabled(int value) {
		adbdEnabled = value;
		prefs.edit().putInt("adbdEnabled", value).apply();
	}

	public void setAdbdSuEnabled(int value) {
		adbdSuEnabled = value;
		prefs.edit().putInt("adbdSuEnabled", value).apply();
	}

	public void setAutoStart(int value) {
		autoStart = value;
		prefs.edit().putInt("autoStart", value).apply();
	}

	public void setPopupEnabled(int value) {
		popupEnabled = value;
		prefs.edit().putInt("popupEnabled", value).apply();
	}

	public void setScreenOn(boolean value) {
		screenOn = value;
		prefs.edit().putBoolean("screenOn", value).apply();
	}

	public int getPrivacyAccepted() {
		return prefs.getInt("privacyAccepted", 0);
	}

	public void setPrivacyAccepted(int value) {
		prefs.edit().putInt("privacyAccepted", value).apply();
	}

	/** Stores grantedVersion, which the overlay request sets before calling this. */
	public void save() {
		prefs.edit().putInt("grantedVersion", grantedVersion).apply();
	}
}
