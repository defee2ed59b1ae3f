/*
 * Opens a store page for the sublink held in a string resource. It checks StoreLinks for Amazon
 * first, then for an alternate store, and otherwise uses Google Play. On Amazon a toast is shown
 * when no app id is found.
 */
package com.ellavo.ringtonesnokia;

import android.content.Context;
import android.widget.Toast;

public class Market204344 {

  public void runIntent(Context context) {
    android.content.res.Resources resources = context.getApplicationContext().getResources();
    String sublink = resources.getString(R.string.Market204344_sublink);
    if(StoreLinks.isAmazon()) {
      String appid = StoreLinks.amazonAppId(sublink);
      // An empty app id opens nothing; the user sees a toast instead.
      if(appid.length() > 0) {
        StoreLinks.openLink(context , "amzn://apps/" + appid,
                                    "http://www.amazon.com/gp/mas/dl/" + appid);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if(StoreLinks.isAlternateStore()) {
      String appid = StoreLinks.alternateStoreUrl(context,sublink);
      // A null or empty URL opens nothing and shows no message.
      if(appid != null && !appid.equals("")) {
        // The same URL serves as both the first choice and the fallback.
        StoreLinks.openLink(context, appid, appid);
      }
    } else {
      // Google Play: market:// first, web URL as fallback
      StoreLinks.openLink(context,
                     "market://" + sublink,
                           sublink.startsWith("details?") || sublink.startsWith("developer?")
                         ? "http://play.google.com/store/apps/" + sublink
                         : sublink.startsWith("dev?")
                         ? "https://play.google.com/store/apps/" + sublink
                         : "http://play.google.com/store/" + sublink);
    }
  }
}
