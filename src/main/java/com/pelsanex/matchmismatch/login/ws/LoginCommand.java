/*
 * Builds the login request URL and turns the server's reply into a JSON object. setUrl first
 * checks whether the activity holds a stored Facebook id. If it does, it asks for the user by that
 * id; if not, it asks by email and password taken from the parameters. Either way it writes the
 * inherited url field. doParse then parses the reply and stores it in the inherited resultMap
 * under TAG.
 */
package com.pelsanex.matchmismatch.login.ws;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.KogiActivity;
import android.util.Log;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCommand extends WSCommand{

	private Context ctx;
	
	public LoginCommand(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}
	
	@Override
	public void setUrl(JSONObject jParams) throws JSONException {
		
		// An empty default means there is no Facebook id, and that sends control to the email and
		// password branch below.
		String facebookId = ((KogiActivity) ctx).getStringParameter(Constants.FACEBOOK_ID, "");
		String finalParams;
		if (!facebookId.equalsIgnoreCase("")) {
			finalParams = "http://service.example/projects/app/index.php?r=index/Getuser&user[user_fb_id]=%s";
			finalParams = String.format(finalParams, Uri.encode(facebookId));
		} else {
			finalParams = "http://service.example/projects/app/index.php?r=index/Getuser&user[user_email]=%s&user[user_password]=%s";
			// If either key is absent, the template is left with its two %s placeholders
			// unformatted.
			if (jParams.has("email")
					&& jParams.has("password")) {
				// The values are encoded, so characters such as '+' or '&' reach the server as typed.
				finalParams = String.format(finalParams,
						Uri.encode(jParams.getString("email")),
						Uri.encode(jParams.getString("password")));
			}
		}
		
		// Any space left in the string becomes %20 before it is stored as the request URL.
		url = finalParams.replace(" ", "%20");
		
	}


	@Override
	protected void doParse(RestClient response) {
		String responseStr = response.getResponse();
		
        try {
			// lets extract the json object from the response
        	JSONObject jobj = new JSONObject(responseStr); 
        	// On a parse failure nothing is put into resultMap for this reply.
        	resultMap.put(TAG,jobj);
        	
        } catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "Exception on creating json response");
		}
	}

}
