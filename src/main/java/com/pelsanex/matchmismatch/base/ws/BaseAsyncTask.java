/*
 * Runs the login web call in the background on the first JSON parameter, then on the UI thread
 * copies the user's photo and gender fields from the response into the parent activity's
 * parameters. When the parent is the splash screen, it also flags an error or marks the data
 * ready. An error is flagged for a null result, a zero or unreadable response code, or a missing
 * data field; otherwise all four parameters are set first and then the ready flag.
 */
package com.pelsanex.matchmismatch.base.ws;

import android.support.v4.app.KogiActivity;
import android.support.v4.app.KogiAsyncTask;
import android.widget.Toast;

import com.pelsanex.matchmismatch.MatchOrMismatchApp;
import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.login.ws.WSLogin;
import com.pelsanex.matchmismatch.splash.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the base async task for loading the data of the logged user.
 *
 */
public class BaseAsyncTask extends KogiAsyncTask {

    public BaseAsyncTask(MatchOrMismatchApp.TASK command, KogiActivity parent) {
        super(command, parent);
    }
    
    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        // Only params[0] is read, so the task must be executed with at least one JSONObject or
        // indexing the empty varargs array throws.
        return new WSLogin(parentActivity).performLogin(params[0]);
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        super.onPostExecute(result);
        
        boolean photoApproved,
            photoUploaded;    
        String genderLeft,
            genderRight;
        // Starting at 0 means a missing or non-integer "responseCode" takes the same error path as
        // an explicit 0.
        int responseCode = 0;
        
        if(null==result) {
            if (parentActivity instanceof SplashActivity) {
                ((SplashActivity) parentActivity).setUserDataError(true);
            }
        } else {
            
            try {
                
                responseCode = result.getInt("responseCode");
            
            } catch(JSONException e) {
                e.printStackTrace();
            }
            
            if(0==responseCode) {
                Toast.makeText(context, R.string.message_error_user_data, Toast.LENGTH_SHORT).show();
                if (parentActivity instanceof SplashActivity) {
                    ((SplashActivity) parentActivity).setUserDataError(true);
                }
            } else {
                try {
                    JSONObject user = result.getJSONObject("data");
                
                    // Only the integer 1 counts as approved; 0, 2 or any other value gives false.
                    photoApproved = (user.getInt("user_photoaproved")==1);
                    genderLeft = user.getString("user_gender1");
                    genderRight = user.getString("user_gender2");
                    // Upload state is inferred from the first gender field: the literal text
                    // "null" gives false, while a value such as "M" gives true.
                    photoUploaded = !"null".equals(genderLeft);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.message_error_user_data, Toast.LENGTH_SHORT).show();
                    if (parentActivity instanceof SplashActivity) {
                        ((SplashActivity) parentActivity).setUserDataError(true);
                    }
                    // Returning here means none of the four parameters is written when any field
                    // fails, so no partial user data is stored.
                    return;
                }
                // The parameters are set before setUserDataReady so the splash screen can read
                // them as soon as it sees the ready flag.
                parentActivity.setParameter(Constants.PHOTO_APPROVED, photoApproved);
                parentActivity.setParameter(Constants.PHOTO_UPLOADED, photoUploaded);
                parentActivity.setParameter(Constants.GENDER_LEFT, genderLeft);
                parentActivity.setParameter(Constants.GENDER_RIGHT, genderRight);
                if (parentActivity instanceof SplashActivity) {
                    ((SplashActivity) parentActivity).setUserDataReady(true);
                }
            }
        }
    }
}
