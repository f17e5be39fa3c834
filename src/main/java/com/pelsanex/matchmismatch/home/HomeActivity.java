/*
 * Home screen that switches its buttons between logged-in and logged-out states and routes each
 * button to a login, logout, settings or BaseActivity screen. onResume derives the login state
 * from the stored user id and redraws the buttons through updateButtons, while logout clears the
 * stored credentials and redraws directly. The listeners use the buttons found in initViews, so
 * initViews must run before initListeners. Upload, match, rating and gallery first check the
 * internet connection and only show a toast when offline, while settings opens a fragment in an
 * overlay layout and closes it through onBackPressed.
 */
package com.pelsanex.matchmismatch.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.KogiApplication;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.login.LoginActivity;
import com.pelsanex.matchmismatch.settings.SettingsFragment;

public class HomeActivity extends KogiActivity{

	private Button bHomeLogin;
	private Button bHomeUpload;
	private Button bHomeMatch;
	private Button bHomeRating;
	private Button bHomeGallery;
	private Button bHomeSettings;
	
	/**
	 * True when onResume found a stored user id other than -1; logout sets it false directly.
	 */
	private boolean loggedIn;
	/**
	 * Whether the settings fragment is shown in rLHomeSettingsLayout; the settings button sets it
	 * and onBackPressed clears it.
	 */
	private boolean settingsEnabled;
	private long userId;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which otherwise throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.home_activity);
  }

	@Override
	protected void initData() {
	} 

	@Override
	protected void initListeners() {
		bHomeLogin.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					// When logged out this opens LoginActivity with the login fragment, using
					// FRAGMENT_LOGIN as request code so onActivityResult can refresh the buttons;
					// when logged in it asks for confirmation first.
					if(!loggedIn)
					{
						Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
						intent.putExtra("fragment", LoginActivity.FRAGMENT_LOGIN);
						startActivityForResult(intent,LoginActivity.FRAGMENT_LOGIN);
					}	
					else
					{	
				        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				        builder.setMessage( getText(R.string.home_loguot_message) )
				               .setTitle( getText(R.string.home_loguot_tittle) )
		               		   .setCancelable(false)
				               .setPositiveButton(getText(R.string.home_loguot_yes), new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                	 final ProgressDialog dialog2 = new ProgressDialog(HomeActivity.this);
				                	 dialog2.setMessage(getString(R.string.message_info_logging_out));
				                     dialog2.show();
				                	 // Keeps the progress dialog up for a fixed 2000 ms before
				                	 // clearing the login; the 1000 ms ticks do nothing.
				                	 new CountDownTimer(2000, 1000)
				                	 {
										public void onTick(long millisUntilFinished) {}
										public void onFinish()
										{
											// Removing USER_ID makes the next onResume read the
											// default -1 and stay logged out.
											removeParameter(Constants.USER_ID);
											removeParameter(Constants.USER_PASSWORD);
											removeParameter(Constants.FACEBOOK_ID);
											loggedIn = false;
											dialog2.dismiss();
											// Redraws now, since no onResume follows this logout.
											updateButtons();
										}
				                	 }.start();
				                   }
				               })
				               .setNegativeButton(getText(R.string.home_loguot_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
									}
				               });
				        AlertDialog alert = builder.create();
				        alert.show();
					}
				}
			});
		bHomeUpload.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					KogiApplication app = (KogiApplication)getApplicationContext();
			        if(!app.isConnectedToInternet())
			        {
						Toast.makeText(HomeActivity.this, R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
			        } else {
						Intent intent;
						intent = new Intent(HomeActivity.this, BaseActivity.class);
						boolean uploaded = getBooleanParameter(Constants.PHOTO_UPLOADED, false);
						boolean approved = getBooleanParameter(Constants.PHOTO_APPROVED, false);
						// The BaseActivity screen depends on the photo flags: not uploaded opens
						// the upload, uploaded and approved the edit screen, uploaded but not approved
						// the approval.
						if(!uploaded)
							intent.putExtra("fragment", BaseActivity.FRAGMENT_UPLOAD);
						else
						{
							if(approved)
								intent.putExtra("fragment", BaseActivity.FRAGMENT_UPLOAD_EDIT);
							else
								intent.putExtra("fragment", BaseActivity.FRAGMENT_UPLOAD_APPROVE);
						}
						startActivity(intent);
			        }
				}
			});
		bHomeMatch.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					KogiApplication app = (KogiApplication)getApplicationContext();
			        if(!app.isConnectedToInternet())
			        {
						Toast.makeText(HomeActivity.this, R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
			        } else {
						Intent intent;
						intent = new Intent(HomeActivity.this, BaseActivity.class);
						intent.putExtra("fragment", BaseActivity.FRAGMENT_MATCH);
						startActivity(intent);
			        }
				}
			});
		bHomeRating.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					KogiApplication app = (KogiApplication)getApplicationContext();
			        if(!app.isConnectedToInternet())
			        {
						Toast.makeText(HomeActivity.this, R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
			        } else {
						// Rating also needs the stored uploaded-photo flag, which defaults to
						// false when absent.
						if(!getBooleanParameter(Constants.PHOTO_UPLOADED, false))
			        	Toast.makeText(HomeActivity.this, R.string.message_validation_photo_not_uploaded, Toast.LENGTH_SHORT).show();
			        	else
			        	{
							Intent intent;
							intent = new Intent(HomeActivity.this, BaseActivity.class);
							intent.putExtra("fragment", BaseActivity.FRAGMENT_RATING);
							startActivity(intent);
			        	}
			        }
				}
			});
		bHomeGallery.setOnClickListener( new OnClickListener()
			{
				public void onClick(View v)
				{
					// Gallery is never disabled by updateButtons, so it is reachable while logged
					// out as long as a connection exists.
					KogiApplication app = (KogiApplication)getApplicationContext();
			        if(!app.isConnectedToInternet())
			        {
						Toast.makeText(HomeActivity.this, R.string.message_error_no_internet, Toast.LENGTH_SHORT).show();
			        } else {
						Intent intent;
						intent = new Intent(HomeActivity.this, BaseActivity.class);
						intent.putExtra("fragment", BaseActivity.FRAGMENT_GALLERY);
						startActivity(intent);
			        }
				}
			});
		bHomeSettings.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				// The overlay is made visible on every click, before deciding whether to open or
				// close the settings.
				findViewById(R.id.rLHomeSettingsLayout).setVisibility(View.VISIBLE);
				// The first click adds SettingsFragment and sets the flag (the ternary flips false
				// to true); a second click goes through onBackPressed, which clears it.
				if(!settingsEnabled)
				{
					navigateTo(new SettingsFragment(), R.id.rLHomeSettingsLayout);			
					settingsEnabled = settingsEnabled ? false : true;
				}
				else
					onBackPressed();
			}
		});
	}

	@Override
	protected void initVars() {
		settingsEnabled = false;
	}

	@Override
	protected void initViews(Bundle savedInstanceBundle) {
		bHomeLogin = (Button)findViewById(R.id.bHomeLogin);
		bHomeUpload = (Button)findViewById(R.id.bHomeUpload);
		bHomeMatch = (Button)findViewById(R.id.bHomeMatch);
		bHomeRating = (Button)findViewById(R.id.bHomeRating);
		bHomeGallery = (Button)findViewById(R.id.bHomeGallery);
		bHomeSettings = (Button)findViewById(R.id.bHomeSettings);
	}
	
	@Override
	public void onBackPressed()
	{
		// Clears the settings flag first so the next settings click opens the fragment again.
		if(settingsEnabled)
		{
			settingsEnabled = settingsEnabled ? false : true;
		}
			
		// Pops one fragment off the back stack immediately if any; only with an empty stack does
		// the default behaviour finish the activity.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStackImmediate();	
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// -1 marks no stored user, for example after logout removed USER_ID.
		userId = getLongParameter(Constants.USER_ID, -1L);
		loggedIn = userId != -1L;
		updateButtons();
	}
	
	/**
	 * Only login, upload, match and rating are touched: the login button swaps text and
	 * background, and the other three are enabled with their normal drawables when logged in, or
	 * disabled with their disabled drawables.
	 */
	private void updateButtons()
	{
		bHomeLogin.setBackgroundResource(loggedIn ? R.drawable.home_logout_button : R.drawable.home_login_button);
		bHomeLogin.setText(loggedIn ? getString(R.string.home_logout) : getString(R.string.home_login));
		bHomeUpload.setEnabled(loggedIn);
		bHomeMatch.setEnabled(loggedIn);
		bHomeRating.setEnabled(loggedIn);
		if(loggedIn)
		{
			bHomeUpload.setBackgroundResource(R.drawable.home_upload_button);
			bHomeMatch.setBackgroundResource(R.drawable.home_match_button);
			bHomeRating.setBackgroundResource(R.drawable.home_rating_button);
		}
		else
		{
			bHomeUpload.setBackgroundResource(R.drawable.home_upload_disabled);
			bHomeMatch.setBackgroundResource(R.drawable.home_match_disabled);
			bHomeRating.setBackgroundResource(R.drawable.home_rating_disabled);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the login request matters: onResume is called directly to reread
		// USER_ID and redraw the buttons, and other codes and results are ignored.
		switch(requestCode)
		{
		case LoginActivity.FRAGMENT_LOGIN:
			switch(resultCode)
			{
			case RESULT_OK:
				onResume();
				break;
			}
		}		
	}
}
