package com.ellavo.ringtonesnokia;

import android.content.Context;

/** The app's name, for texts that have no track to name. */
public final class AppInfo {
	private AppInfo() {
	}

	/** The id of the app's label; hand it back to getAppName. */
	public static int resolveAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appId) {
		return appId > 0 ? context.getString(appId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
