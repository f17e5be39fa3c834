/*
 * Hosts one content fragment, chosen by an integer intent extra, and handles the action-bar menu
 * and a settings overlay. Fragments read and write shared state here through getters and setters:
 * the voted user, photo URLs, percents, gallery choices and a paging offset. initVars resets that
 * state to sentinel values (-1 or an empty string), reads the fragment code and builds the image
 * worker. initViews then switches on that code, so initVars must run before it. settingsEnabled
 * tracks whether the settings fragment is open, which lets one menu item both open and close it.
 */
package com.pelsanex.matchmismatch.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelsanex.bitmapfun.ImageCache;
import com.pelsanex.bitmapfun.ImageFetcher;
import com.pelsanex.bitmapfun.ImageWorker;
import com.pelsanex.bitmapfun.Utils;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.gallery.GalleryFragment;
import com.pelsanex.matchmismatch.login.LoginFragment;
import com.pelsanex.matchmismatch.match.MatchFragment;
import com.pelsanex.matchmismatch.rating.RatingFragment;
import com.pelsanex.matchmismatch.settings.SettingsFragment;
import com.pelsanex.matchmismatch.upload.UploadApprovalFragment;
import com.pelsanex.matchmismatch.upload.UploadEditFragment;
import com.pelsanex.matchmismatch.upload.UploadFragment;
import com.pelsanex.matchmismatch.util.Util;

public class BaseActivity extends SherlockFragmentActivity {

	// Fragments
	public static final int FRAGMENT_LOGIN = 0;
	public static final int FRAGMENT_UPLOAD = 1;
	public static final int FRAGMENT_UPLOAD_EDIT = 2;
	public static final int FRAGMENT_UPLOAD_APPROVE = 3;
	public static final int FRAGMENT_MATCH = 4;
	public static final int FRAGMENT_RATING = 5;
	public static final int FRAGMENT_GALLERY = 6;
	public static final int FRAGMENT_SETTINGS = 7;

	// Match Layout
	public static final int MATCH_OPINION_NOT_HOT = 0;
	public static final int MATCH_OPINION_AVERAGE = 50;
	public static final int MATCH_OPINION_HOT = 100;

	// Gallery options
	public static final int GALLERY_OPTION_ALL = 0;
	public static final int GALLERY_OPTION_COUPLE_STRAIGHT = 1;
	public static final int GALLERY_OPTION_COUPLE_GAY = 2;
	public static final int GALLERY_OPTION_SINGLE_GIRLS = 5;
	public static final int GALLERY_OPTION_SINGLE_BOYS = 6;

	Button bBaseButtonHome;
	Button bBaseButtonSettings;
	// Fragment flag
	private int currentFragment;
	// Image worker
	private ImageWorker mImageWorker;
	// Voted user id
	private long votedUser = -1;
	// Voted user photos paths
	private String urlPhotoLeft = "";
	private String urlPhotoRight = "";
	// Voted user genders and percents
	private String votedPhotoLeftGender = "";
	private String votedPhotoRightGender = "";
	/**
	 * A value of -1 marks each of these numbers as not yet known, and initVars restores that
	 * value.
	 */
	private int matchPercent = -1;
	private int matchOpinion = -1;
	private int percentPhotoLeft = -1;
	private int percentPhotoRight = -1;
	private int totalVotedMatchPercent = -1;
	private int totalVotedPhotoLeft = -1;
	private int totalVotedPhotoRight = -1;
	private boolean couples;
	private boolean matchingOrHot;
	private int galleryOption;
	private boolean coupleUrl;
	private String galleryUrl;
	/**
	 * Stored only through setCurrentOffset; nothing in this class advances it.
	 */
	private int currentOffset;
	/**
	 * True while SettingsFragment occupies rLBaseSettingsLayout; set in onOptionsItemSelected and
	 * cleared by onBackPressed.
	 */
	private boolean settingsEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_Ext);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		// Title display is turned off earlier and on again here; the later call wins, so the title
		// shows.
		ab.setDisplayShowTitleEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Util.checkUser is skipped on the rating and upload approval screens and runs on every
		// resume for all other fragment codes.
		if (currentFragment != FRAGMENT_RATING && currentFragment != FRAGMENT_UPLOAD_APPROVE)
			Util.checkUser(this);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initListeners() {

	}

	@Override
	protected void initVars() {
		// Init "param" variables
		votedUser = -1;
		urlPhotoLeft = "";
		urlPhotoRight = "";
		matchPercent = -1;
		matchOpinion = -1;
		percentPhotoLeft = -1;
		percentPhotoRight = -1;
		totalVotedMatchPercent = -1;
		totalVotedPhotoLeft = -1;
		totalVotedPhotoRight = -1;

		// The launching intent must carry extras; if the "fragment" key is missing, getInt returns
		// 0, which is FRAGMENT_LOGIN.
		currentFragment = getIntent().getExtras().getInt("fragment");

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("images");

		// The multiplication runs before the division in int arithmetic: a 480x800 screen with a
		// memory class of 32 gives 480*800*32/10 = 1,228,800.
		cacheParams.memCacheSize = width * height * Utils.getMemoryClass(this) / 10;
		cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
		// This one worker is handed to the fragments through getImageWorker.
		mImageWorker = new ImageFetcher(this, width, height);
		mImageWorker.setImageFadeIn(true);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
		// After a re-init, the settings overlay is treated as closed.
		settingsEnabled = false;
	}

	@Override
	protected void initViews(Bundle savedInstance) {
		// Button bar
		bBaseButtonHome = (Button) findViewById(R.id.bBaseBarButtonHome);
		bBaseButtonSettings = (Button) findViewById(R.id.bBaseBarButtonSettings);

		// Show view
		switch (currentFragment) {
		
		case FRAGMENT_LOGIN:
			navigateTo(new LoginFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_UPLOAD:
			navigateTo(new UploadFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_UPLOAD_EDIT:
			navigateTo(new UploadEditFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_UPLOAD_APPROVE:
			navigateTo(new UploadApprovalFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_MATCH:
			navigateTo(new MatchFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_RATING:
			navigateTo(new RatingFragment(), R.id.rLBaseContentLayout);
			break;
		case FRAGMENT_GALLERY:
			navigateTo(new GalleryFragment(), R.id.rLBaseContentLayout);
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("onOptionsItemSelected", "" + item.getItemId());
		// Every branch ends by returning true, so each item is reported as handled, including the
		// ids that only log.
		switch (item.getItemId()) {
		case R.id.homeAsUp:
			Log.e("onOptionsItemSelected", "homeAsUp " + item.getItemId());
			break;
		case R.id.abs__home:
			Log.e("onOptionsItemSelected", "abs__home "+item.getItemId());
			break;
		case R.id.abs__up:
			Log.e("onOptionsItemSelected", "abs__up "+item.getItemId());
			super.onBackPressed();
			break;
		case R.id.abs__title:
			Log.e("onOptionsItemSelected", "abs__title "+item.getItemId());
			break;
		case R.id.bar_home:
			// Go home
			finish();
			break;
		case R.id.bar_settings:
			// The first tap reveals the settings layout and adds SettingsFragment. A second tap
			// while it is open goes through onBackPressed, which clears the flag before the
			// superclass handles back.
			if (!settingsEnabled) {
				findViewById(R.id.rLBaseSettingsLayout).setVisibility(View.VISIBLE);
				settingsEnabled = !settingsEnabled;
				navigateTo(new SettingsFragment(), R.id.rLBaseSettingsLayout);
			} else {
				onBackPressed();
			}
			break;
		// Unlisted ids fall back to back navigation.
		default:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag on every back press lets the next settings tap open the overlay again.
		if(settingsEnabled){
			settingsEnabled = !settingsEnabled;
		}
		super.onBackPressed();
		
	}

	/**
	 * Sets the action-bar title, which onCreate enabled for display.
	 */
	public void setBarTittle(String tittle) {
		getSupportActionBar().setTitle(tittle);
	}

	/**
	 * Returns the worker built in initVars; it stays null until initVars has run.
	 */
	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	/**
	 * Stays -1 until a fragment stores a voted user, and returns to -1 after initVars.
	 */
	public long getVotedUser() {
		return votedUser;
	}

	public void setVotedUser(long votedUser) {
		this.votedUser = votedUser;
	}

	public String getUrlPhotoLeft() {
		return urlPhotoLeft;
	}

	public void setUrlPhotoLeft(String urlPhotoLeft) {
		this.urlPhotoLeft = urlPhotoLeft;
	}

	public String getUrlPhotoRight() {
		return urlPhotoRight;
	}

	public void setUrlPhotoRight(String urlPhotoRight) {
		this.urlPhotoRight = urlPhotoRight;
	}

	public int getMatchPercent() {
		return matchPercent;
	}

	public void setMatchPercent(int matchPercent) {
		this.matchPercent = matchPercent;
	}

	public int getMatchOpinion() {
		return matchOpinion;
	}

	public void setMatchOpinion(int matchOpinion) {
		this.matchOpinion = matchOpinion;
	}

	public int getPercentPhotoLeft() {
		return percentPhotoLeft;
	}

	public void setPercentPhotoLeft(int percentPhotoLeft) {
		this.percentPhotoLeft = percentPhotoLeft;
	}

	public int getPercentPhotoRight() {
		return percentPhotoRight;
	}

	public void setPercentPhotoRight(int percentPhotoRight) {
		this.percentPhotoRight = percentPhotoRight;
	}

	public boolean isCoupleUrl() {
		return coupleUrl;
	}

	public void setCoupleUrl(boolean coupleUrl) {
		this.coupleUrl = coupleUrl;
	}

	/**
	 * Fragments write and read the gallery URL between requests; this class never builds or
	 * changes it.
	 */
	public void setGalleryUrl(String galleryUrl) {
		this.galleryUrl = galleryUrl;
	}

	public String getGalleryUrl() {
		return galleryUrl;
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void setCurrentOffset(int currentOffset) {
		this.currentOffset = currentOffset;
	}

	/**
	 * The total-voted values share the -1 "unset" marker with the percents.
	 */
	public int getTotalVotedMatchPercent() {
		return totalVotedMatchPercent;
	}

	public void setTotalVotedMatchPercent(int totalVotedMatchPercent) {
		this.totalVotedMatchPercent = totalVotedMatchPercent;
	}

	public int getTotalVotedPhotoLeft() {
		return totalVotedPhotoLeft;
	}

	public void setTotalVotedPhotoLeft(int totalVotedPhotoLeft) {
		this.totalVotedPhotoLeft = totalVotedPhotoLeft;
	}

	public int getTotalVotedPhotoRight() {
		return totalVotedPhotoRight;
	}

	public void setTotalVotedPhotoRight(int totalVotedPhotoRight) {
		this.totalVotedPhotoRight = totalVotedPhotoRight;
	}

	/**
	 * couples, matchingOrHot and galleryOption are plain holders written by fragments; initVars
	 * does not reset them.
	 */
	public boolean isMatchingOrHot() {
		return matchingOrHot;
	}

	public void setMatchingOrHot(boolean matchingOrHot) {
		this.matchingOrHot = matchingOrHot;
	}

	public boolean isCouples() {
		return couples;
	}

	public void setCouples(boolean couples) {
		this.couples = couples;
	}

	public int getGalleryOption() {
		return galleryOption;
	}

	public void setGalleryOption(int galleryOption) {
		this.galleryOption = galleryOption;
	}

	/**
	 * The gender strings start empty and, unlike the percents, are not cleared by initVars.
	 */
	public String getVotedPhotoLeftGender() {
		return votedPhotoLeftGender;
	}

	public void setVotedPhotoLeftGender(String votedPhotoLeftGender) {
		this.votedPhotoLeftGender = votedPhotoLeftGender;
	}

	public String getVotedPhotoRightGender() {
		return votedPhotoRightGender;
	}

	public void setVotedPhotoRightGender(String votedPhotoRightGender) {
		this.votedPhotoRightGender = votedPhotoRightGender;
	}

}
