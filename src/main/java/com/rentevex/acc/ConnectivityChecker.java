package com.rentevex.acc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether a network is connected. init(Context) must run first (AudioCacheService
 * does it in onCreate); before that no network is assumed.
 */
public class ConnectivityChecker
{
	private static ConnectivityManager connectivityManager;

	public static void init(Context context)
	{
		connectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isConnected()
	{
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
