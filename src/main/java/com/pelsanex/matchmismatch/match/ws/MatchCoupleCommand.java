/*
 * Builds the request for a random couple and parses its reply: setUrl fills in the user id and
 * appends gender filters chosen by a saved rate-view setting, and doParse stores the reply as a
 * JSONObject in resultMap under TAG.
 */
package com.pelsanex.matchmismatch.match.ws;

import android.content.Context;
import android.support.v4.app.KogiActivity;
import android.util.Log;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * Command to get photos for match
 * 
 */
public class MatchCoupleCommand extends WSCommand {
	
	private Context ctx = null;

	public MatchCoupleCommand(Context context) {
		super(context);
		ctx = context;
	}

	public void setUrl(JSONObject jParams) throws JSONException {
		
		String URL = "http://api.example/projects/match/index.php?r=index/Getrandomcouple&user_id=%s";
		
		if (jParams.has("user_id")){
			URL = String.format(URL, jParams.get("user_id"));
		}
		// Reads the saved rate-view setting through the context, which must be a KogiActivity for
		// the cast to succeed; the default and any unlisted value add no gender filter.
		switch(((KogiActivity)context).getIntegerParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_ALL)){
			case Constants.RATEVIEW_STRAIGHT:
				URL += "&user_gender1=f&user_gender2=m";
				break;
			case Constants.RATEVIEW_GAY_MALE:
				URL += "&user_gender1=m&user_gender2=m";
				break;
			case Constants.RATEVIEW_GAY_FEMALE:
				URL += "&user_gender1=f&user_gender2=f";
				break;
		}
		this.url = URL.replace(" ", "%20");
	}

	protected void doParse(RestClient restClient) {
		JSONObject jObject = null;
		String responseText = restClient.getResponse();
		
		try {
			jObject = new JSONObject(responseText);
			// A reply that is not valid JSON is only logged, so resultMap gets no entry for TAG.
			resultMap.put(TAG, jObject);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "Exception on creating json response");
		}
	}

}
