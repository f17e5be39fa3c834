/*
 * Builds the vote request and parses its reply: setUrl fills the voter, the voted user and three
 * percentages into the URL template and may add a couple opinion, and doParse stores the reply as
 * a JSONObject in resultMap under TAG.
 */
package com.pelsanex.matchmismatch.match.ws;

import android.content.Context;
import android.util.Log;

import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * Command to vote couple
 * 
 */
public class MatchVoteCommand extends WSCommand {
	
	public MatchVoteCommand(Context context) {
		super(context);
	}

	public void setUrl(JSONObject jParams) throws JSONException {
		
		String URL = "http://api.example/projects/match/index.php?r=index/vote&vote[vote_user_id_voter]=%s&vote[vote_user_id_voted]=%s&vote[vote_photo1_hot]=%s&vote[vote_photo2_hot]=%s&vote[vote_match]=%s";
		
		// All five keys must be present for the template to be filled; if any is missing, the URL
		// keeps its %s placeholders.
		if (jParams.has("user_id") && jParams.has("user_id_voted") && jParams.has("percent_left") 
				&& jParams.has("percent_right") && jParams.has("percent_couple")){
			URL = String.format(URL, jParams.get("user_id"), jParams.get("user_id_voted"), jParams.get("percent_left"), 
					jParams.get("percent_right"), jParams.get("percent_couple"));
		}
		// The opinion is appended separately, and only when its key exists.
		if (jParams.has("opinion")){
			URL += String.format("&vote[vote_couple_hot]=%s", jParams.get("opinion"));
		}
		
		this.url = URL.replace(" ", "%20");
	}

	protected void doParse(RestClient restClient) {
		JSONObject jObject = null;
		String responseText = restClient.getResponse();
		
		try {
			jObject = new JSONObject(responseText);
			resultMap.put(TAG, jObject);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "Exception on creating json response");
		}
	}

}
