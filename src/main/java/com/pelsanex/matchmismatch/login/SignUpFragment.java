/*
 * Collects gender, email twice, password and birthday, checks them on the device, then sends them
 * through loader 0 to a SignUpLoader. On a nonzero responseCode it stores the new account as
 * parameters on the hosting activity and starts HomeActivity. The Continue handler runs its checks
 * in a fixed order and shows the toast of the first one that fails: all text fields filled, both
 * emails well formed, emails equal, birthday text in the expected shape, date parsed and not in
 * the future, and at least 14 years back. Email and hashed password are copied into fields when
 * the request starts, because onLoadFinished reads only user_id from the reply. A
 * DatePickerDialog, opened when the birthday field is touched or focused, fills in the birthday.
 */
package com.pelsanex.matchmismatch.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.login.ws.SignUpLoader;
import com.pelsanex.matchmismatch.util.Util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    private Button bSignUpWhy;
    private RadioGroup rGSignUpGender;
    private EditText eTSignUpEmail;
    private EditText eTSignUpEmailConfirm;
    private EditText eTSignUpPassword;
    private EditText eTSignUpBirthday;
    private Button bSignUpContinue;
    /**
     * It can't be cancelled by the user, so every outcome branch of onLoadFinished dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only just before restartLoader, together with password, which already holds the md5
     * hash; onLoadFinished stores both as USER_EMAIL and USER_PASSWORD.
     */
    private String email;
    private String password;
    /**
     * Built once in initViews and shared by the touch and focus listeners, so both act on the same
     * dialog.
     */
    private DatePickerDialog datePickerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.signup_fragment, container,false);
        initVars();
        initViews(v);
        initListeners();
        return v;
    }
    private void initVars(){

    }

    private void initViews(View v) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_info_uploading));
        progressDialog.setCancelable(false);
        rGSignUpGender = (RadioGroup) v.findViewById(R.id.rGSignUpGender);
        eTSignUpEmail = (EditText) v.findViewById(R.id.eTSignUpEmail);
        eTSignUpEmailConfirm = (EditText) v.findViewById(R.id.eTSignUpEmailConfirm);
        eTSignUpPassword = (EditText) v.findViewById(R.id.eTSignUpPassword);
        eTSignUpBirthday = (EditText) v.findViewById(R.id.eTSignUpBirthday);
        bSignUpWhy = (Button) v.findViewById(R.id.bSignUpWhy);
        bSignUpContinue = (Button) v.findViewById(R.id.bSignUpContinue);
        // "#00" pads to two digits, so month 3 becomes "03" and day 9 becomes "09". The result
        // looks like 2001/03/09, which both isValidBirthday and the "yyyy/MM/dd" parser accept.
        final DecimalFormat df = new DecimalFormat("#00");

        // The picker opens on today's date.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(
                getActivity(), new DatePickerDialog.OnDateSetListener(){

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear counts from zero, hence the +1: picking March gives monthOfYear 2
                // and writes "03".
                eTSignUpBirthday.setText(new StringBuilder().append(year).append("/")
                        .append(df.format(monthOfYear+1)).append("/").append(df.format(dayOfMonth)));
            }
        }, year, month, day);
    }

    public void initListeners(){

        eTSignUpBirthday.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The isShowing check keeps each touch event in a gesture from calling show again.
                // Returning false lets the EditText handle the touch as well, so it still takes
                // focus.
                if(!datePickerDialog.isShowing())
                    datePickerDialog.show();
                return false;
            }
        });

        eTSignUpBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the picker; losing focus closes it if it is still open.
                if(hasFocus)
                    datePickerDialog.show();
                else if(datePickerDialog.isShowing())
                    datePickerDialog.dismiss();
            }
        });

        bSignUpContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no radio button is checked, gender stays "". Gender isn't among the fields
                // checked for emptiness below.
                String gender="";
                switch (rGSignUpGender.getCheckedRadioButtonId()) {
                    case R.id.rBSignUpGenderMale:
                        gender="M";

                        break;
                    case R.id.rBSignUpGenderFemale:
                        gender="F";
                        break;
                }
                String email=eTSignUpEmail.getText().toString();
                String emailConfirm=eTSignUpEmailConfirm.getText().toString();
                String password=eTSignUpPassword.getText().toString();
                String birthday=eTSignUpBirthday.getText().toString();

                // Emptiness is checked first, so the format checks never see empty strings.
                if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(emailConfirm)
                        && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(birthday)){
                    // Both emails are format-checked before they are compared, so a malformed pair
                    // reports the format error rather than the mismatch.
                    if(isValidEmail(email) && isValidEmail(emailConfirm))
                        if(email.equals(emailConfirm)) {
                            // This checks only the shape of the text, not the date itself. The
                            // default lenient SimpleDateFormat rolls over an impossible day, so
                            // 2001/02/31 parses as 2001-03-03.
                            if (isValidBirthday(birthday)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                                Date selectedDate = null,currentDate=null,currentLimit=null;
                                try {
                                    selectedDate=sdf.parse(birthday);
                                    // Formatting and parsing again drops the time of day, so the
                                    // comparisons go by calendar date. Someone born exactly 14
                                    // years before today passes, because an equal date is not
                                    // after the limit.
                                    currentDate=sdf.parse(sdf.format(Calendar.getInstance().getTime()));
                                    // users must be at least 14 years old
                                    Calendar c=Calendar.getInstance();
                                    c.set(Calendar.YEAR,c.get(Calendar.YEAR)-14);
                                    currentLimit=sdf.parse(sdf.format(c.getTime()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // A null here means a ParseException was caught. For example,
                                // "2001-03-09" passes the regex but fails the "/" pattern.
                                if(selectedDate==null || currentDate==null || currentLimit==null)
                                    Toast.makeText(getActivity(), R.string.message_error_invalid_birthday_format, Toast.LENGTH_SHORT).show();
                                else if(selectedDate.after(currentDate))
                                    Toast.makeText(getActivity(),R.string.message_error_invalid_birthday_future,Toast.LENGTH_SHORT).show();
                                else if(selectedDate.after(currentLimit))
                                    Toast.makeText(getActivity(),R.string.message_error_invalid_birthday_underage,Toast.LENGTH_SHORT).show();
                                else{
                                    SignUpFragment.this.email=email;
                                    // The hash is kept rather than the typed password, matching
                                    // the value sent to the server.
                                    SignUpFragment.this.password=Util.md5(password);
                                    Bundle params=new Bundle();
                                    params.putString("gender",gender);
                                    params.putString("email",email);
                                    params.putString("emailConfirm",emailConfirm);
                                    params.putString("password",Util.md5(password));
                                    params.putString("birthday",birthday);
                                    progressDialog.show();
                                    // restartLoader replaces any earlier loader 0, so a retry
                                    // after a failed attempt sends the new bundle instead of
                                    // getting the old result back.
                                    getLoaderManager().restartLoader(0, params, SignUpFragment.this);


                                }

                            } else
                                Toast.makeText(getActivity(), R.string.message_error_invalid_birthday_format, Toast.LENGTH_SHORT).show();

                        }else
                            Toast.makeText(getActivity(),R.string.message_error_unmatching_emails, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), R.string.message_error_invalid_email_format, Toast.LENGTH_SHORT).show();


                }
                else{
                    Toast.makeText(getActivity(),R.string.message_error_complete_fields,Toast.LENGTH_SHORT).show();
                }

            }
        });

        bSignUpWhy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage(getActivity().getString(R.string.signup_why_message))
                        .setTitle(getActivity().getString(R.string.signup_why_tittle));
                builder.setNegativeButton(getActivity().getString(R.string.signup_why_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling only closes the dialog; nothing else changes.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private boolean isValidEmail(String email){
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    private boolean isValidBirthday(String birthday){
        // The regex accepts years 1900 to 2099, months 01 to 12 and days 01 to 31 in any month.
        // Each separator may be "/" or "-" on its own.
        String BIRTHDAY_PATTERN = "^(19|20)\\d\\d[/-](0[1-9]|1[012])[/-](0[1-9]|[12][0-9]|3[01])$";
        Pattern pattern = Pattern.compile(BIRTHDAY_PATTERN);
        return pattern.matcher(birthday).matches();
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
        // Only these four bundle values reach the loader; the password is already hashed.
        return new SignUpLoader(getActivity(),params.getString("gender"),params.getString("email"),params.getString("password"),params.getString("birthday"));

    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // responseCode stays 0 when it is missing, which counts as failure. responseTxt is read
        // after it in the same try, so sError also stays "" in that case.
        int responseCode = 0;
        if (data == null) {
            progressDialog.dismiss();
            Toast.makeText(getActivity(),R.string.message_error_signup,Toast.LENGTH_SHORT).show();
        }
        else {
            String sError="";
            try {
                responseCode = data.getInt("responseCode");
                sError=data.getString("responseTxt");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(responseCode==0){
                progressDialog.dismiss();
                // The toast reads the sign-up error text, then ": ", then the server's
                // responseTxt, or nothing after the colon when that text was missing.
                Toast.makeText(getActivity(),new StringBuilder(getActivity().getString(R.string.message_error_signup)).append(": ").append(sError).toString(),Toast.LENGTH_SHORT).show();
            }
            else{
                long id=0;
                try {
                    JSONObject dataParsed=data.getJSONObject("data");
                    // The int is widened to long. If "data" or user_id is missing, id stays 0 and
                    // is still stored.
                    id=dataParsed.getInt("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.message_info_signup_succesful, Toast.LENGTH_SHORT).show();
                ((KogiActivity) getActivity()).setParameter(Constants.USER_ID, id);
                ((KogiActivity) getActivity()).setParameter(Constants.USER_EMAIL, email);
                ((KogiActivity) getActivity()).setParameter(Constants.USER_PASSWORD, password);
                ((KogiActivity) getActivity()).setParameter(Constants.PHOTO_APPROVED, false);
                ((KogiActivity) getActivity()).setParameter(Constants.PHOTO_UPLOADED, false);
                ((KogiActivity) getActivity()).setParameter(Constants.GENDER_LEFT, "");
                ((KogiActivity) getActivity()).setParameter(Constants.GENDER_RIGHT, "");
                Intent i=new Intent(getActivity(),HomeActivity.class);
                // CLEAR_TOP closes any activities above an existing HomeActivity in its task, and
                // NEW_TASK allows the start to use a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("loggedIn", true);
                startActivity(i);

            }
        }

    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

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
        ((LoginActivity)getActivity()).setBarTittle(getString(R.string.bar_t_signup));
        super.onResume();
    }
}
