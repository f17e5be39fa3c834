/*
 * Lets a user sign in either with an email and password or through Facebook; on success it stores
 * the account's fields as parameters on the hosting activity and finishes that activity with
 * RESULT_OK. Both paths build a Bundle and restart loader 0. onCreateLoader picks the LoginLoader
 * constructor by whether facebookId is set, so that field must be set or cleared before
 * restartLoader is called. The Facebook path is driven by a LoginButton: the app's own button sets
 * facebookClicked and clicks it, and the user-info callback starts a request only while that flag
 * is true.
 */
package com.pelsanex.matchmismatch.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.GraphUser;
import com.facebook.LoginButton;
import com.facebook.SessionState;
import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.login.ws.LoginLoader;
import com.pelsanex.matchmismatch.util.Util;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject>{

    /**
     * Set only by bLoginFacebook and cleared once a request starts, so user-info callbacks with
     * any other cause, such as the automatic click in initListeners, never start a login.
     */
    private boolean facebookClicked=false;
    private LoginButton bFacebookLogin;
    private Button bLoginFacebook;
    private EditText eTLoginUsername;
    private EditText eTLoginPassword;
    private Button bLoginContinue;
    private Button bLoginSignUp;
    /**
     * Non-null means the current request is a Facebook login. onCreateLoader reads it to pick the
     * loader, and onLoadFinished reads it to decide whether to expect a password and whether to
     * store FACEBOOK_ID.
     */
    private String facebookId;
    /**
     * It can't be cancelled by the user, so every outcome branch of onLoadFinished dismisses it; a
     * branch without dismiss would leave the screen blocked.
     */
    ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The init steps run in this order because initListeners uses the views that initViews
        // looks up.
        View v=inflater.inflate(R.layout.login_fragment, container, false);
        initVars();
        initViews(v);
        initListeners();
        return v;
    }

    private void initVars() {

    }

    private void initViews(View v) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_info_uploading));
        progressDialog.setCancelable(false);
        bFacebookLogin = (LoginButton) v.findViewById(R.id.bFacebookLogin);
        eTLoginUsername = (EditText) v.findViewById(R.id.eTLoginUsername);
        eTLoginPassword = (EditText) v.findViewById(R.id.eTLoginPassword);
        bLoginFacebook = (Button) v.findViewById(R.id.bLoginFacebook);
        bLoginContinue = (Button)v.findViewById(R.id.bLoginContinue);
        bLoginSignUp = (Button)v.findViewById(R.id.bLoginSignUp);

    }

    private void initListeners() {
        // The application id and the "email" read permission are set before any performClick, so
        // the login asks for the email that the callback reads later.
        bFacebookLogin.setApplicationId(getString(R.string.facebook_api_id));
        bFacebookLogin.setReadPermissions(Arrays.asList("email"));
        bFacebookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser user) {
                if (user != null && facebookClicked) {
                    progressDialog.show();
                    Bundle params = new Bundle();
                    facebookId=user.getId();
                    params.putString("facebookid", facebookId);
                    params.putString("email", user.getProperty("email").toString());
                    params.putString("birthday", user.getBirthday());
                    // Any gender value other than "male" is sent as "F".
                    if(user.getProperty("gender").equals("male"))
                        params.putString("gender","M");
                    else
                        params.putString("gender","F");
                    // restartLoader drops any earlier loader 0, so each attempt sends its own
                    // params; facebookId was set above, so onCreateLoader takes the Facebook
                    // constructor.
                    getLoaderManager().restartLoader(0, params, LoginFragment.this);
                    facebookClicked = false;
                }
            }
        });

        bLoginFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag must be set before performClick so that the callback, when user info
                // arrives, treats it as a requested login.
                facebookClicked=true;
                bFacebookLogin.performClick();


            }
        });
        bLoginContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email=eTLoginUsername.getText().toString();
                String password=eTLoginPassword.getText().toString();
                if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    progressDialog.show();
                    // An earlier Facebook attempt that failed must not turn this into a Facebook login.
                    facebookId = null;
                    Bundle params = new Bundle();
                    params.putString("email", email);
                    // The password is sent as a Util.md5 hash, never in plain text.
                    params.putString("password", Util.md5(password));
                    getLoaderManager().restartLoader(0, params, LoginFragment.this);
                }
                else{
                    Toast.makeText(getActivity(),R.string.message_error_complete_fields,Toast.LENGTH_SHORT).show();
                }
            }
        });
        bLoginSignUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((KogiActivity)getActivity()).navigateTo(new SignUpFragment(),R.id.rLBaseContentLayout);
            }
        });

        // When the activity already holds an opened Facebook session, the login button is clicked
        // at once; facebookClicked is still false here, so no login request follows from it.
        if(((LoginActivity) getActivity()).getSessionFF()!=null)
            if(((LoginActivity) getActivity()).getSessionFF().getState()==SessionState.OPENED)
                bFacebookLogin.performClick();
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
        // The constructor is chosen by the field, not by the bundle, so the field must agree with
        // the params given to restartLoader.
        if(facebookId==null)
            return new LoginLoader(getActivity(),params.getString("email"),params.getString("password"));
        else
            return new LoginLoader(getActivity(),params.getString("facebookid"),params.getString("email"),params.getString("birthday"),params.getString("gender"));
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // responseCode stays 0 when the key is missing or not an int, so a malformed reply is
        // handled like a rejected login; any nonzero value counts as success.
        int responseCode=0;
        if (data == null) {
            progressDialog.dismiss();
            Toast.makeText(getActivity(),R.string.message_error_authentication,Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                responseCode = data.getInt("responseCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(responseCode==0){
                progressDialog.dismiss();
                Toast.makeText(getActivity(),R.string.message_error_authentication,Toast.LENGTH_SHORT).show();
            }
            else{

                // One try block covers every field, so a field that fails to parse leaves its own
                // default and the defaults of all later fields. For example, a missing
                // user_gender1 leaves genderLeft "" and photoUploaded false.
                long id=0;
                String email="";
                String password="";
                boolean photoApproved=false;
                boolean photoUploaded=false;
                String genderLeft="";
                String genderRight="";
                try {
                    JSONObject dataParsed=data.getJSONObject("data");
                    id=dataParsed.getLong("user_id");
                    email=dataParsed.getString("user_email");
                    // Only email logins read user_password. For Facebook logins password stays "",
                    // and the check below then skips storing it.
                    if(facebookId==null)
                        password=dataParsed.getString("user_password");
                    // Only the value 1 counts as approved.
                    if(dataParsed.getInt("user_photoaproved")==1)
                        photoApproved=true;
                    else
                        photoApproved=false;
                    genderLeft=dataParsed.getString("user_gender1");
                    genderRight=dataParsed.getString("user_gender2");
                    // A user_gender1 equal to the text "null" counts as no photo uploaded. For
                    // example, "M" gives true and "null" gives false.
                    if(!"null".equals(genderLeft))
                        photoUploaded=true;
                    else
                        photoUploaded=false;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                ((KogiActivity)getActivity()).setParameter(Constants.USER_ID, id);
                ((KogiActivity) getActivity()).setParameter(Constants.USER_EMAIL, email);
                if(!"".equals(password))
                    ((KogiActivity) getActivity()).setParameter(Constants.USER_PASSWORD, password);
                ((KogiActivity) getActivity()).setParameter(Constants.PHOTO_APPROVED, photoApproved);
                ((KogiActivity) getActivity()).setParameter(Constants.PHOTO_UPLOADED, photoUploaded);
                ((KogiActivity) getActivity()).setParameter(Constants.GENDER_LEFT, genderLeft);
                ((KogiActivity) getActivity()).setParameter(Constants.GENDER_RIGHT, genderRight);
                // Only Facebook logins set FACEBOOK_ID.
                if(facebookId!=null)
                    ((KogiActivity) getActivity()).setParameter(Constants.FACEBOOK_ID, facebookId);
                Intent i=new Intent(getActivity(),HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("loggedIn", true);


                Toast.makeText(getActivity(),R.string.message_info_login_successful,Toast.LENGTH_SHORT).show();
                // Reports success to whichever activity started this one for a result, then closes
                // the login screen.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }
    /**
     * Any message handled here clicks the Facebook login button on the handler's thread. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    Handler signOut = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            bFacebookLogin.performClick();
            return false;
        }
    });
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Destroying loader 0 on detach keeps a pending reply from reaching onLoadFinished after
        // getActivity() has become null.
        getLoaderManager().destroyLoader(0);

    }
    @Override
    public void onResume() {
        ((LoginActivity)getActivity()).setBarTittle(getString(R.string.bar_t_login));
        super.onResume();
    }
}
