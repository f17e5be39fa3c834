/*
 * Hosts the login fragment inside an action-bar screen and keeps state that its fragments can read
 * and write through public accessors. initVars reads the requested fragment from the launching
 * intent and sets up an image fetcher with a screen-sized cache; initViews then shows the fragment
 * for that value, so initVars must run first. The action bar's home item finishes the activity,
 * its settings item toggles a settings fragment in an overlay, and any other item acts as the back
 * key.
 */
package com.pelsanex.matchmismatch.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookActivity;
import com.facebook.Session;
import com.pelsanex.bitmapfun.ImageCache;
import com.pelsanex.bitmapfun.ImageFetcher;
import com.pelsanex.bitmapfun.ImageWorker;
import com.pelsanex.bitmapfun.Utils;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.settings.SettingsFragment;

public class LoginActivity extends FacebookActivity{

	/**
	 * Serves as the "fragment" extra value and as the request code HomeActivity uses when starting
	 * this activity for a result.
	 */
	public static final int FRAGMENT_LOGIN = 0;
	
	public static final int MATCH_OPINION_NOT_HOT = 0;
	public static final int MATCH_OPINION_HOT = 100;
	public static final int MATCH_OPINION_AVERAGE = 50;
	
	Button bBaseButtonHome;
	Button bBaseButtonSettings;
	
	private int currentFragment;
	private boolean settingsEnabled;
	
	private ImageWorker imageWorker;
	
	/**
	 * The fields from here down are only read and written through the accessors at the end of this
	 * class.
	 */
	private long votedUser;
	private String urlPhotoLeft;
	private int percentPhotoLeft;
	private String urlPhotoRight;
	private int percentPhotoRight;
	private int matchPercent;
	private int matchOpinion;
	private boolean coupleUrl;
	
	private String galleryUrl;
	private int currentOffset;
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		// The theme is set before super.onCreate so views created from then on use it.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar_Ext);
		super.onCreate(savedInstanceBundle);
		setContentView(R.layout.base_activity);
		ActionBar ab = getSupportActionBar();
	    ab.setDisplayShowTitleEnabled(false);
	    ab.setDisplayShowHomeEnabled(false);
	    ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		// This later call overrides the false set above, so the action bar shows the title set
		// through setBarTittle.
		ab.setDisplayShowTitleEnabled(true);		
	}
	
	@Override
	public void onBackPressed()
	{
		if(settingsEnabled)
		{
			// Clears the settings flag before the default back handling, so the next settings item
			// opens the fragment again.
			settingsEnabled = settingsEnabled ? false : true;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListeners() {
	}

	@Override
	protected void initVars() 
	{
		// The launching intent must carry extras or getExtras returns null; a missing "fragment"
		// key reads as 0, which is FRAGMENT_LOGIN.
		currentFragment = getIntent().getExtras().getInt("fragment");
		
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    int height = outMetrics.heightPixels;
	    int width = outMetrics.widthPixels;

	    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("images"); // Create an ImageCacheParams object

	    // memory cache gets a tenth of screen size times memory class
	    int memoryClass = Utils.getMemoryClass(this);
	    // For a 480 by 800 screen with memory class 32: 384000 * 32 / 10 = 1228800.
	    cacheParams.memCacheSize = width * height * memoryClass / 10;
	    cacheParams.compressFormat = Bitmap.CompressFormat.PNG;

	    // The fetcher is sized to the full screen and uses the cache found or created under the
	    // name "images".
	    imageWorker = new ImageFetcher(this, width, height);
	    imageWorker.setImageFadeIn(true);
	    imageWorker.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
	}

	@Override
	protected void initViews(Bundle savedInstance) {
		bBaseButtonHome = (Button)findViewById(R.id.bBaseBarButtonHome);
		bBaseButtonSettings = (Button)findViewById(R.id.bBaseBarButtonSettings);
		
		// Only FRAGMENT_LOGIN adds a fragment; any other value leaves the content layout empty.
		switch(currentFragment)
		{
		case FRAGMENT_LOGIN:
			navigateTo(new LoginFragment(), R.id.rLBaseContentLayout);
			break;
		}
	}
	
	/**
	 * Exposes the inherited getSession publicly.
	 */
	public Session getSessionFF()
	{
		return getSession();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.main, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.bar_home:
	        // Unless something has set a result, the caller receives RESULT_CANCELED, which
	        // HomeActivity's onActivityResult ignores.
	        finish();
	        break;
	    case R.id.bar_settings:
			if(!settingsEnabled)
			{
				findViewById(R.id.rLBaseSettingsLayout).setVisibility(View.VISIBLE);
				settingsEnabled = settingsEnabled ? false : true;
				navigateTo(new SettingsFragment(), R.id.rLBaseSettingsLayout);
			}
			else
				onBackPressed();
			break;
	    default:
	    	// Any other item, such as the up arrow enabled in onCreate, goes back as the back key
	    	// does, so an open settings pane closes and its flag is reset.
	    	onBackPressed();
	    }
	    // Every item is reported as handled.
	    return true;
	}
	
	public void setBarTittle(String tittle)
	{
		getSupportActionBar().setTitle(tittle);
	}

	public ImageWorker getImageWorker() {
		return imageWorker;
	}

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

	public void setGalleryUrl(String url) {
		galleryUrl = url;
	}
	
	public String getGalleryUrl()
	{
		return galleryUrl;
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void setCurrentOffset(int currentOffset) {
		this.currentOffset = currentOffset;
	}
	
	
}
