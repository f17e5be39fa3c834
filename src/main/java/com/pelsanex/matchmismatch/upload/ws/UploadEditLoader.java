/*
 * Deletes a user's photos in the background through WSUpload.deletePhotos, using the user id given
 * to the constructor, and returns the service's JSON reply.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEditLoader extends AsyncTaskLoader<JSONObject>
{
    private Context context;
    private long userId;

    public UploadEditLoader
            (Context context, long userId)
    {
        super(context);

        this.context        = context;
        this.userId         = userId;
    }

    @Override
    public JSONObject loadInBackground()
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("user_id", this.userId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new WSUpload(context).deletePhotos(data);
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        // Each start sends a new delete request instead of returning a cached result.
        forceLoad();
    }
}
