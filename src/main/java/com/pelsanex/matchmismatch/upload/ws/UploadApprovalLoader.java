/*
 * Re-runs the login call in the background with the email and password saved in the hosting
 * activity's parameters, and delivers the login reply as the loader result.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;
import android.support.v4.app.KogiActivity;
import android.support.v4.content.AsyncTaskLoader;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.login.ws.WSLogin;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApprovalLoader extends AsyncTaskLoader<JSONObject>
{
    private Context context;

    public UploadApprovalLoader(Context context)
    {
        super(context);

        this.context = context;
    }

    @Override
    public JSONObject loadInBackground()
    {
        JSONObject data = new JSONObject();
        try
        {
            // The context must be a KogiActivity or this cast throws, and missing values fall back
            // to empty strings.
            data.put("email", ((KogiActivity)context).getStringParameter(Constants.USER_EMAIL, ""));
            data.put("password", ((KogiActivity)context).getStringParameter(Constants.USER_PASSWORD,""));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new WSLogin(context).performLogin(data);
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        // Forces a fresh login request every time the loader starts instead of reusing an earlier
        // result.
        forceLoad();
    }
}
