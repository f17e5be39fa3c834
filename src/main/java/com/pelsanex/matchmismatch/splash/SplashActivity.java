/*
 * Splash screen that waits at least three seconds and then opens the home screen, waiting longer
 * while a user check is under way. When online, initViews starts Util.checkUser, and its return
 * value marks the check as loading. The public setters let the check report an error or readiness,
 * and either one ends the wait.
 */
package com.pelsanex.matchmismatch.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.KogiApplication;

import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.home.HomeActivity;
import com.pelsanex.matchmismatch.util.Util;

public class SplashActivity extends KogiActivity {
	private boolean userDataLoading;
	private boolean userDataError;
	private boolean userDataReady;
	CountDownTimer splashTimer = new CountDownTimer(3000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Another three-second round runs only while a started check has neither failed nor
			// finished; offline, or once either flag is set, the home screen opens.
			if (userDataLoading && !userDataError && !userDataReady) {
				splashTimer.start();
			} else {
				Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void initVars() {
		userDataLoading = false;
		userDataError = false;
		userDataReady = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
	}

	@Override
	protected void onDestroy() {
		// A splash that is left before its timer ends does not open the home screen.
		splashTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		splashTimer.start();
		if (((KogiApplication) getApplication()).isConnectedToInternet()) {
			userDataLoading = Util.checkUser(this);
		}
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void initData() {
	}

	public void setUserDataError(boolean userError) {
		userDataError = userError;
	}

	public void setUserDataReady(boolean userReady) {
		userDataReady = userReady;
	}
}
