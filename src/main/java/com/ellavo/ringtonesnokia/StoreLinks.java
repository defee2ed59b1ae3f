package com.ellavo.ringtonesnokia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store links for Market204344. This build links to Google Play. */
public final class StoreLinks {
	private StoreLinks() {
	}

	public static boolean isAmazon() {
		return false;
	}

	public static boolean isAlternateStore() {
		return false;
	}

	/** "details?id=PKG" becomes Amazon's "android?p=PKG"; anything else has no Amazon link (""). */
	public static String amazonAppId(String sublink) {
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
	}

	public static String alternateStoreUrl(Context context, String sublink) {
		return null;
	}

	/** Opens uri, or fallbackUrl when no app handles uri. */
	public static void openLink(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, uri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, fallbackUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
