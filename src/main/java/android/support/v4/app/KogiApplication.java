/*
 * Base application that, on start, reads the current connection state, registers a
 * ConnectivityReceiver for its TAG action and then lets the subclass set up its parameters. The
 * connection flag changes only through setConnectedToInternet. Cache times per request hash live
 * in a map guarded by the instance lock, and one http client is shared by the whole process.
 */
package android.support.v4.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.widget.Toast;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.webservices.ConnectivityReceiver;

import java.util.HashMap;

/**
 * Base application: keeps the connection state, the cache time of each web-service request and
 * the one http client of the app.
 */
public abstract class KogiApplication extends Application {

	/**
	 * Created on the first getAppClient call and kept for the life of the process.
	 */
	private static AndroidHttpClient appClient;

	private boolean connectedToInternet;

	/** Seconds a cached answer stays valid, per request hash. */
	private final HashMap<Integer, Integer> cacheTimes = new HashMap<Integer, Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as disconnected.
		connectedToInternet = networkInfo != null && networkInfo.isConnected();
		// The filter matches only the receiver's TAG action, so only broadcasts sent with that
		// action reach it.
		registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityReceiver.TAG));
		initParameters();
	}

	protected abstract void initParameters();

	public boolean isConnectedToInternet() {
		return connectedToInternet;
	}

	public void setConnectedToInternet(boolean connectedToInternet) {
		this.connectedToInternet = connectedToInternet;
	}

	public void showNoInternetMessage(Context context) {
		Toast.makeText(context, R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
	}

	/** Seconds that the cached answer of the request stays valid; 0 when none was recorded. */
	public synchronized int getCacheTime(int hash) {
		Integer seconds = cacheTimes.get(hash);
		// A hash that was never set gives 0. For example, getCacheTime(7) returns 0 before
		// setCacheTime(7, 60) and 60 after it.
		return seconds == null ? 0 : seconds;
	}

	public synchronized void setCacheTime(int hash, int seconds) {
		cacheTimes.put(hash, seconds);
	}

	public static synchronized AndroidHttpClient getAppClient() {
		// The static synchronized lock makes two threads that call at the same time get the same
		// client.
		if (appClient == null)
			appClient = AndroidHttpClient.newInstance("Android");
		return appClient;
	}
}
