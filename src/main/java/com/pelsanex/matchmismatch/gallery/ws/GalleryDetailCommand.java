/*
 * Builds a paged request address from JSON parameters, then parses the response text into a
 * JSONObject stored in the inherited result map under TAG; text that cannot be parsed is only
 * logged, so nothing is stored for it.
 */
package com.pelsanex.matchmismatch.gallery.ws;

import android.content.Context;
import android.util.Log;

import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailCommand extends WSCommand{

	private Context ctx;
	
	public GalleryDetailCommand(Context aCtx) {
		super(aCtx);
		ctx = aCtx;
	}
	
	/**
	 * Starts from "url" or an empty string, appends "&from=" and any "offset", then encodes
	 * spaces: "list?q=a b" with offset 20 gives "list?q=a%20b&from=20".
	 */
	public void setUrl(JSONObject jParams) throws JSONException
	{
		String URL = "";
		if(jParams.has("url"))
			URL = jParams.getString("url");
		if(jParams.has("offset"))
			URL +=String.format("&from=%s", jParams.get("offset"));
		url = URL.replace(" ", "%20");
	}
	@Override
	protected void doParse(RestClient restClient) {
		String response = restClient.getResponse();
		JSONObject myResponse;
		try {
			myResponse = new JSONObject(response);
			resultMap.put(TAG, myResponse);
		} catch (JSONException e){
			e.printStackTrace();
			Log.d(TAG, "Exception on creating json response");
		}
	}
}
