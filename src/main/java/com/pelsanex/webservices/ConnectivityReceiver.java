package com.pelsanex.webservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.KogiApplication;

// Keeps the application's internet connection state up to date when connectivity changes.

public class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * This holds the connectivity broadcast action and is compared with each intent's action.
	 */
	public final static String TAG = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(TAG)) {

			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// This is null when there is no default network.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// An active network counts only once it is connected. The message is shown only on a
			// change from connected to disconnected, so repeated broadcasts do not repeat it.
			if (networkInfo != null && networkInfo.isConnected()) {
				// we have internet:
				if (!((KogiApplication) context.getApplicationContext())
						.isConnectedToInternet())
					((KogiApplication) context.getApplicationContext())
							.setConnectedToInternet(true);
			} else {
				// we don't have internet :(
				if (((KogiApplication) context.getApplicationContext())
						.isConnectedToInternet()) {
					// connected -> not connected
					((KogiApplication) context.getApplicationContext())
							.showNoInternetMessage(context);
					((KogiApplication) context.getApplicationContext())
							.setConnectedToInternet(false);
				}
			}
		}
	}
}
