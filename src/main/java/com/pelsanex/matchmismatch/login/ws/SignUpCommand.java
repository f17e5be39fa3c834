/*
 * Builds the sign-up request URL and parses the server's reply into resultMap under TAG. When
 * gender, email, password and birthday are all present, it sends a password sign-up. Otherwise,
 * when gender, email and a Facebook id are present, it sends a Facebook sign-up. The password
 * branch is checked first, so parameters that hold both a password and a Facebook id are sent as a
 * password sign-up.
 */
package com.pelsanex.matchmismatch.login.ws;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpCommand extends WSCommand {

	private Context ctx;

	public SignUpCommand(Context context) {
		super(context);
		this.ctx = context;
	}
	
	@Override
	public void setUrl(JSONObject jParams) throws JSONException {

		String finalParams = "http://service.example/projects/app/index.php?r=index/user&user[user_gender]=%s&user[user_email]=%s&user[user_password]=%s&user[user_birth_date]=%s";
		
		if (jParams.has("gender")
				&& jParams.has("email")
				&& jParams.has("password")
				&& jParams.has("birthday")) {
			
			// The values are encoded, so characters such as '+' or '&' reach the server as typed.
			finalParams = String.format(finalParams,
					Uri.encode(jParams.getString("gender")),
					Uri.encode(jParams.getString("email")),
					Uri.encode(jParams.getString("password")),
					Uri.encode(jParams.getString("birthday")));

		} else if (jParams.has("gender")
				&& jParams.has("email")
				&& jParams.has("facebookId")) {
			
			// Reached when password or birthday is missing. opt returns null for an absent key and
			// String.valueOf turns it into the text "null", so a missing birthday does not throw
			// here.
			finalParams = "http://service.example/projects/app/index.php?r=index/user&user[user_fb_id]=%s&user[user_gender]=%s&user[user_email]=%s&user[user_birth_date]=%s";
			
			finalParams = String.format(finalParams, Uri.encode(String.valueOf(jParams.opt("facebookId"))),
					Uri.encode(String.valueOf(jParams.opt("gender"))),Uri.encode(String.valueOf(jParams.opt("email"))),
					Uri.encode(String.valueOf(jParams.opt("birthday"))));
		}

		// If neither branch matched, the template keeps its four %s placeholders.
		url = finalParams.replace(" ", "%20");
	}


	@Override
	protected void doParse(RestClient client) {
		String response = client.getResponse();

		try {
			// lets extract the json object from the response
			JSONObject jobj = new JSONObject(response);
			// A reply that is not valid JSON leaves resultMap without an entry for this request.
			resultMap.put(TAG, jobj);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "Exception on creating json response");
		}
	}

}
