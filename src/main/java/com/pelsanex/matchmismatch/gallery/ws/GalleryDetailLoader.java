/*
 * Loads one gallery page off the main thread by packing the address and offset into JSON
 * parameters for WSGallery's loadGallery and delivering the JSONObject it returns.
 */
package com.pelsanex.matchmismatch.gallery.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryDetailLoader extends AsyncTaskLoader<JSONObject> {

	Context context;
	String url;
	int offset;
	
	public GalleryDetailLoader(Context ctx, String aUrl, int aOffSet) {
		super(ctx);
		context = ctx;
		url = aUrl;
		offset = aOffSet;
	}
	@Override
	public JSONObject loadInBackground() {
		JSONObject params = new JSONObject();
		try {
			params.put("url", url);
			params.put("offset", offset);
		} catch (JSONException e){
			e.printStackTrace();
		}
		return new WSGallery(context).loadGallery(params);
	}
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forces a fresh load on every start, since nothing here keeps or redelivers an earlier
		// result.
		forceLoad();
	}

}
