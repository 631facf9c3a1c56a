/*
 * Opens this app's store link from a string resource, building an Amazon, alternate-store or
 * Google Play URI pair from it; StoreLinks picks the store and launches the pair.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.widget.Toast;

/**
 * Helper class to launch market links
 */
public class Market210305 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market210305_sublink);
		if (StoreLinks.isAmazon()) {
			String appId = StoreLinks.amazonAppId(sublink);
			// An empty app ID gets a toast instead of a link.
			if (appId.length() > 0) {
				StoreLinks.openLink(context,
					"amzn://apps/" + appId,
					"http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLinks.isAlternateStore()) {
			String uri = StoreLinks.findAppUri(context, sublink);
			// A null or empty URI opens nothing and shows no message.
			if ((uri != null) && (!uri.equals(""))) {
				StoreLinks.openLink(context, uri, uri);
			}
		} else {
			String marketUri = "market://" + sublink;
			String webUri =
				(sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
				("http://play.google.com/store/apps/" + sublink) :
				sublink.startsWith("dev?") ?
					("https://play.google.com/store/apps/" + sublink) :
					("http://play.google.com/store/" + sublink);
			StoreLinks.openLink(context, marketUri, webUri);
		}
	}

}
