/*
 * Sends a password sign-up off the main thread and returns the server's JSON reply. It packs its
 * four fields under the keys that the first branch of SignUpCommand checks for.
 */
package com.pelsanex.matchmismatch.login.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpLoader extends AsyncTaskLoader<JSONObject> {
	
	private Context context;
	private String gender;
	private String email;
	private String password;
	private String birthday;

	public SignUpLoader(Context context, String gender, String email, String password, String birthday) {
		super(context);
		this.context = context;
		this.gender = gender;
		this.email = email;
		this.password = password;
		this.birthday = birthday;
	}

	@Override
	public JSONObject loadInBackground() {
		JSONObject response=null, params = null ;
		try {
			// JSONObject.put with a null value removes the key, so any null field takes the
			// request out of the password branch.
			params = new JSONObject();
			params.put("gender", gender);
			params.put("email", email);
			params.put("password", password);
			params.put("birthday", birthday);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		response = new WSLogin(context).signUp(params);

		return response;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Nothing is cached, so each start sends the sign-up again.
		forceLoad();
	}

}
