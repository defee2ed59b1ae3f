package com.ellavo.ringtonesnokia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which this build does not include: it shows no ad. */
public final class AdBannerHelper {
	private AdBannerHelper() {
	}

	/** Leaves the ad container empty and hidden. */
	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/** Called when a screen restarts; there is no ad to refresh. */
	public static void refresh() {
	}
}
