/*
 * Loads a random couple for one user off the main thread: loadInBackground wraps the user id in a
 * JSONObject and passes it to WSMatch.getRandomCouple, whose result becomes the loader's data.
 */
package com.pelsanex.matchmismatch.match.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

/*** 
 *
 *	Loader to get photos for match
 *
 */
public class MatchLoader extends AsyncTaskLoader<JSONObject>{

	private long userId;
	private Context context;
	
	public MatchLoader(Context context, long userId){
		super(context);
		this.context = context;
		this.userId = userId;
	}
	
	public JSONObject loadInBackground() {
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", this.userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new WSMatch(context).getRandomCouple(data);
	}
	
	@Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forced on every start, so each start runs a new request.
        forceLoad();
    }
}
