/*
 * Logs the saved user in again in the background: the stored email and password, empty strings
 * when absent, go into a JSON body for WSLogin, and its reply becomes the loader's result. The
 * context must be a KogiActivity, because the parameters are read through that cast.
 */
package com.pelsanex.matchmismatch.rating.ws;

import android.content.Context;
import android.support.v4.app.KogiActivity;
import android.support.v4.content.AsyncTaskLoader;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.login.ws.WSLogin;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingLoader extends AsyncTaskLoader<JSONObject> {
	private Context context;

	public RatingLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public JSONObject loadInBackground() {
		JSONObject object = new JSONObject();
		try {
			object.put("email", ((KogiActivity) context).getStringParameter(Constants.USER_EMAIL, ""));
			object.put("password", ((KogiActivity) context).getStringParameter(Constants.USER_PASSWORD, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WSLogin wsLogin = new WSLogin(context);
		return wsLogin.performLogin(object);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forces a new request on every start instead of waiting for a content change.
		forceLoad();
	}
}
