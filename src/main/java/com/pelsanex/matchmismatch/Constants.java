/*
 * Central keys, option codes and server request templates. Each URL template is filled by position
 * through its %s placeholders, so callers must pass arguments in exactly the order the query
 * parameters appear. The gallery limit is joined into its templates when the class initializes, so
 * every gallery request asks for 50 entries.
 */
package com.pelsanex.matchmismatch;

public class Constants {

	// Params
	public static final String GENDER_LEFT = "gender_left";
	public static final String GENDER_RIGHT = "gender_right";
	public static final String USER_EMAIL = "user_email";
	public static final String USER_PASSWORD = "user_password";
	public static final String FACEBOOK_ID = "facebook_id";
	public static final String USER_ID = "user_id";
	public static final String PHOTO_APPROVED = "photo_approved";
	public static final String PHOTO_UPLOADED = "photo_uploaded";

	// Settings prefs
	public static final String SETTINGS_RATEVIEW = "view_rate";

	// RateView
	public static final int RATEVIEW_ALL = 0;
	public static final int RATEVIEW_STRAIGHT = 1;
	public static final int RATEVIEW_GAY_MALE = 2;
	public static final int RATEVIEW_GAY_FEMALE = 3;
	
	// GALLERY CONFIG PARAMS
	public static final int GALLERY_LIMIT = 50;
	/**
	 * These ordering words go into the order=%s slot of GALLERY_SINGLE and GALLERY_COUPLE, and
	 * DESC lists the highest values first.
	 */
	public static final String GALLERY_HOT_FIRST = "DESC";
	public static final String GALLERY_UGLY_FIRST = "ASC";
	
	// Urls
	public static final String BASE_COMMAND_URL = "http://app-server.example/projects/match/";
	/**
	 * Two placeholders are joined by an underscore, so formatting with 12 and 1 yields a path
	 * ending in photos/12_1.
	 */
	public static final String PHOTO_URL = BASE_COMMAND_URL + "photos/%s_%s";
	public static final String DELETE_PHOTOS = BASE_COMMAND_URL + "index.php?r=index/deletephoto" + "&user[user_id]=%s";
	public static final String UPLOAD_PHOTOS = BASE_COMMAND_URL + "index.php?r=index/savephoto" + "&user[user_id]=%s"
			+ "&user[user_gender1]=%s" + "&user[user_gender2]=%s";
	public static final String LOGIN_EMAIL = BASE_COMMAND_URL + "index.php?r=index/Getuser" + "&user[user_email]=%s"
			+ "&user[user_password]=%s";
	public static final String LOGIN_FACEBOOK = BASE_COMMAND_URL + "index.php?r=index/Getuser"
			+ "&user[user_fb_id]=%s";
	/**
	 * SIGNUP_EMAIL takes gender before email, while SIGNUP_FACEBOOK takes the Facebook id first
	 * and gender second, so swapping the argument order sends values under the wrong keys.
	 */
	public static final String SIGNUP_EMAIL = BASE_COMMAND_URL + "index.php?r=index/user" + "&user[user_gender]=%s"
			+ "&user[user_email]=%s" + "&user[user_password]=%s" + "&user[user_birth_date]=%s";
	public static final String SIGNUP_FACEBOOK = BASE_COMMAND_URL + "index.php?r=index/user" + "&user[user_fb_id]=%s"
			+ "&user[user_gender]=%s" + "&user[user_email]=%s" + "&user[user_birth_date]=%s";
	public static final String MATCH_COUPLE = BASE_COMMAND_URL + "index.php?r=index/Getrandomcouple" + "&user_id=%s";
	/**
	 * The five placeholders are filled in this order: voter id, voted id, the two photo hot
	 * values, then the match value.
	 */
	public static final String MATCH_VOTE = BASE_COMMAND_URL + "index.php?r=index/vote"
			+ "&vote[vote_user_id_voter]=%s" + "&vote[vote_user_id_voted]=%s" + "&vote[vote_photo1_hot]=%s"
			+ "&vote[vote_photo2_hot]=%s" + "&vote[vote_match]=%s";
	/**
	 * GALLERY_SINGLE takes the gender and then the order word, and GALLERY_COUPLE takes two
	 * genders before the order word.
	 */
	public static final String GALLERY_SINGLE = BASE_COMMAND_URL + "index.php?r=index/GetRankingByhot" + "&user_gender=%s" + "&limit=" + GALLERY_LIMIT + "&order=%s";
	public static final String GALLERY_COUPLE = BASE_COMMAND_URL + "index.php?r=index/GetRankingByGender" + "&user_gender1=%s" + "&user_gender2=%s"
			+ "&limit=" + GALLERY_LIMIT+ "&order=%s";
}
