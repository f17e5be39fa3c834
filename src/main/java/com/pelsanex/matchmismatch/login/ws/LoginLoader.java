/*
 * Runs either an email login or a Facebook sign-up off the main thread and delivers the server's
 * JSON reply to whoever started the loader. The constructor used decides which call is made. The
 * two-argument one leaves facebookId null and leads to performLogin. The five-argument one leads
 * to signUp with the Facebook details.
 */
package com.pelsanex.matchmismatch.login.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLoader extends AsyncTaskLoader<JSONObject> {

	private Context context;
	private String facebookId;
	private String email;
	private String password;
	private String birthday;
	private String gender;

	public LoginLoader(Context con, String email, String password) {
		super(con);
		context = con;
		this.email = email;
		this.password = password;
	}

	public LoginLoader(Context context, String facebookId, String email,
			String birthday, String gender) {
		super(context);
		this.context = context;
		this.facebookId = facebookId;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
	}

	@Override
	public JSONObject loadInBackground() {
		JSONObject response = null;
		JSONObject params = new JSONObject();
		// facebookId is null only when the email and password constructor built this loader, or
		// when a null id was passed to the other one.
		if (facebookId == null) {
			try {
				params.put("email", email);
				params.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			response = new WSLogin(context).performLogin(params);
		} else {
			try {
				params.put("facebookId", facebookId);
				params.put("email", email);
				params.put("birthday", birthday);
				params.put("gender", gender);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			response = new WSLogin(context).signUp(params);
		}
		return response;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// No result is cached, so every start of the loader sends a fresh request.
		forceLoad();
	}

}
