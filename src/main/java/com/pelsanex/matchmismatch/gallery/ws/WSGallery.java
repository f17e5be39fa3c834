/*
 * Each call builds a fresh GalleryDetailCommand on the stored context and returns whatever its
 * executeForResult gives for the params.
 */
package com.pelsanex.matchmismatch.gallery.ws;

import android.content.Context;

import org.json.JSONObject;

/**
 * Web service of the gallery screens.
 */
public class WSGallery {

	private Context context;

	public WSGallery(Context context) {
		this.context = context;
	}

	public JSONObject loadGallery(JSONObject params) {
		return new GalleryDetailCommand(context).executeForResult(params);
	}
}
