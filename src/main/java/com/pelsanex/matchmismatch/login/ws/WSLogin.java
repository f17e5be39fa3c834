/*
 * Login and sign-up each build a fresh command on the stored context and return the JSONObject its
 * executeForResult gives for the params; no command instance is reused.
 */
package com.pelsanex.matchmismatch.login.ws;

import android.content.Context;

import org.json.JSONObject;

/**
 * Web services of the login screens.
 */
public class WSLogin {

	private Context context;

	public WSLogin(Context context) {
		this.context = context;
	}

	public JSONObject performLogin(JSONObject params) {
		return new LoginCommand(context).executeForResult(params);
	}

	public JSONObject signUp(JSONObject params) {
		return new SignUpCommand(context).executeForResult(params);
	}
}
